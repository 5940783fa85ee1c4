/*
 * Holds the JavaScript source that a host evaluates inside web pages to read and control video
 * playback, extract readable text, report scrolling and picks to the ShahinFilter bridge, and hide
 * ads and app prompts. Each script is a self-contained function expression: the read-only ones
 * return a value, often JSON, while the long-lived ones install observers, listeners or timers
 * behind a window.__sp flag, so injecting them again does nothing. The static builders splice Java
 * ints, booleans or CSS text into the script source. Scripts that cooperate share page state
 * through data-sp-* attributes and fixed style element ids; FILL must run before UNFILL to leave a
 * saved style to restore.
 */
package com.fenvotra.shahinplay;

/** JavaScript snippets injected into pages. */
public class Inject {

    /** Reports the first video's state as JSON {p,w,h,c,t,d}: playing, intrinsic size, share of the
     *  viewport width it covers, current time and duration. */
    public static final String STATE =
        "(function(){var v=document.querySelector('video');if(!v){return JSON.stringify({p:false,w:0,h:0,c:0});}"
        + "var r=v.getBoundingClientRect();var vw=window.innerWidth||1;"
        + "return JSON.stringify({p:!v.paused,w:v.videoWidth||0,h:v.videoHeight||0,c:(r.width/vw),t:(v.currentTime||0),d:(v.duration||0)});})()";

    /** True if a video element exists on the page. */
    public static final String HAS_PLAYER =
        "(function(){return document.querySelectorAll('video').length>0;})()";

    /** Toggles play/pause and reports the resulting state ("playing" or "paused"). */
    public static final String PLAY_PAUSE =
        "(function(){var v=document.querySelector('video');if(!v)return '';"
        + "if(v.paused){try{v.play();}catch(e){}}else{try{v.pause();}catch(e){}}"
        + "return v.paused?'paused':'playing';})()";

    /** Pauses the first video on the page. */
    public static final String PAUSE =
        "(function(){var v=document.querySelector('video');if(v){try{v.pause();}catch(e){}}return 1;})()";

    /** Page title, or an empty string. */
    public static final String TITLE =
        "(function(){return document.title||'';})()";

    /** Stretches the first video over the whole viewport, saving its inline style for UNFILL. */
    public static final String FILL =
        "(function(){var v=document.querySelector('video');if(!v)return 0;"
        + "if(!v.getAttribute('data-sp-style')){v.setAttribute('data-sp-style',v.getAttribute('style')||'');}"
        + "v.style.position='fixed';v.style.top='0';v.style.left='0';v.style.width='100vw';v.style.height='100vh';"
        + "v.style.maxWidth='none';v.style.maxHeight='none';v.style.zIndex='2147483000';v.style.background='#000';v.style.objectFit='contain';"
        + "try{v.controls=false;}catch(e){}return 1;})()";

    /** Restores the inline style saved by FILL, or clears the fill properties when none was saved. */
    public static final String UNFILL =
        "(function(){var v=document.querySelector('video');if(!v)return 0;var st=v.getAttribute('data-sp-style');"
        + "if(st!==null){v.setAttribute('style',st);v.removeAttribute('data-sp-style');}"
        + "else{v.style.position='';v.style.width='';v.style.height='';v.style.zIndex='';}return 1;})()";

    /**
     * Applies the engine: playback speed, audio-only (video element hidden) and night mode.
     * Re-runs on an interval; the interval handle is kept on window so a new call replaces it.
     */
    public static String engine(int speedPercent, boolean audioOnly, boolean night) {
        // Dividing by the double 100.0 keeps the fraction that int division would drop: 125 gives
        // 1.25 rather than 1. Java's double-to-string then writes a valid JavaScript number
        // literal, so 100 becomes "1.0".
        double speed = speedPercent / 100.0;
        // Clearing window.__spTimer first means that each call replaces the previous settings loop
        // instead of stacking a second one that would fight it. apply runs once at once and then
        // every 1200 ms, so videos the page adds later get the same settings. The 0.02 tolerance
        // leaves a rate that already matches alone: a target of 1.25 with a current 1.26 is not
        // rewritten. Audio-only uses visibility instead of display, so the element keeps its place
        // in the layout and keeps playing. Night mode inverts the whole page and then inverts
        // media a second time, so pictures and video keep their own colors.
        return "(function(){"
            + "var sp={speed:" + speed + ",audio:" + audioOnly + ",night:" + night + "};"
            + "if(window.__spTimer){clearInterval(window.__spTimer);}"
            + "var apply=function(){"
            + "  var vs=document.querySelectorAll('video');"
            + "  for(var i=0;i<vs.length;i++){var v=vs[i];"
            // 1) speed
            + "    try{if(Math.abs(v.playbackRate-sp.speed)>0.02){v.playbackRate=sp.speed;}}catch(e){}"
            // 2) unmute a playing video and keep its volume at full
            + "    try{if(v.muted&&!v.paused){v.muted=false;}"
            + "if(!v.muted&&v.volume<0.99){v.volume=1;}}catch(e){}"
            // 2b) audio-only hides the video element while it keeps playing
            + "    if(sp.audio){if(v.style.visibility!=='hidden'){v.style.visibility='hidden';}}"
            + "    else{if(v.style.visibility==='hidden'){v.style.visibility='';}}"
            + "  }"
            // 3) night mode
            + "  var st=document.getElementById('sp-night');"
            + "  if(sp.night){if(!st){st=document.createElement('style');st.id='sp-night';"
            + "    st.textContent='html{filter:invert(1) hue-rotate(180deg);background:#000!important}"
            + "img,video,picture,canvas,svg,iframe{filter:invert(1) hue-rotate(180deg)}';"
            + "    (document.head||document.documentElement).appendChild(st);}}"
            + "  else{if(st&&st.parentNode){st.parentNode.removeChild(st);}}"
            + "};"
            + "apply();"
            + "window.__spTimer=setInterval(apply,1200);})();";
    }

    /**
     * Seeks the first video to the given second when it is still within its first 8 seconds.
     * Returns the position, or -1 without a video.
     */
    public static String resume(int seconds) {
        // Seeks only while the video is still under 8 seconds in, so a position the viewer has
        // already reached is kept. For example, seconds 95 with currentTime 3 seeks to 95, while
        // currentTime 40 stays where it is. The result is read back and rounded after the attempt.
        // It is -1 with no video, which sets that case apart from a real position of 0.
        return "(function(){var v=document.querySelector('video');if(!v){return -1;}"
            + "if(v.currentTime<8){try{v.currentTime=" + seconds + ";}catch(e){}}"
            + "return Math.round(v.currentTime);})()";
    }

    /** Moves the first video by the given number of seconds (not below 0). Returns the position. */
    public static String seek(int seconds) {
        // Wrapping the spliced value in parentheses turns a negative int into an addition of a
        // negative number, as in currentTime+(-10). Math.max clamps at the start: from 7 seconds,
        // a seek of -10 gives max(0,-3) = 0. The script sets no upper clamp. The result is 0 both
        // when there is no video and when playback sits at the start, so a caller cannot tell
        // these cases apart from the return value alone.
        return "(function(){var v=document.querySelector('video');if(!v)return 0;"
            + "try{v.currentTime=Math.max(0,v.currentTime+(" + seconds + "));}catch(e){}"
            + "return Math.round(v.currentTime);})()";
    }

    /** Seeks the first video to the given fraction of its duration, in thousandths. Returns the position. */
    public static String seekTo(int permille) {
        // !v.duration rejects both 0 and NaN, the value before metadata has loaded, so the
        // multiplication never uses a missing duration. JavaScript numbers are floating point, so
        // permille/1000 keeps its fraction: 250 over a 600-second video gives 0.25*600 = 150. The
        // permille value is not clamped, so values above 1000 ask for a position past the
        // duration. The rounded position is read back after the assignment.
        return "(function(){var v=document.querySelector('video');if(!v||!v.duration)return 0;"
            + "try{v.currentTime=v.duration*(" + permille + "/1000);}catch(e){}"
            + "return Math.round(v.currentTime);})()";
    }

    /**
     * Reader: gathers the title and the page's main readable text. Returns JSON {t,x}.
     * Prefers article/main/content containers and falls back to the whole body when the
     * longest candidate has fewer than 300 characters.
     */
    public static final String READER =
        "(function(){var sel='article,main,[role=main],.article,.post,.entry-content,#content,.content';"
        + "var cand=document.querySelectorAll(sel);var best=null,bl=0;"
        + "for(var i=0;i<cand.length;i++){var t=(cand[i].innerText||'').length;if(t>bl){bl=t;best=cand[i];}}"
        + "if(!best||bl<300){best=document.body;}"
        + "var txt=(best&&best.innerText?best.innerText:'').replace(/\\n{3,}/g,'\\n\\n').trim();"
        + "return JSON.stringify({t:document.title||'',x:txt.slice(0,40000)});})()";

    /** Reports debounced scroll direction and position (document or any inner scroller) to the
     *  ShahinFilter bridge. Moves under 8px are ignored. A window flag makes re-injection harmless. */
    public static final String SCROLL_REPORT =
        "(function(){if(window.__spScroll)return;window.__spScroll=1;var lastY=0,t=0;"
        + "function send(dir,y){try{if(window.ShahinFilter&&ShahinFilter.onScroll)ShahinFilter.onScroll(dir,y);}catch(e){}}"
        + "function h(e){ var el=e?e.target:null;var y=0; try{"
        + "  if(el&&el!==document&&el!==window&&typeof el.scrollTop==='number'){y=el.scrollTop;}"
        + "  else{y=(window.pageYOffset||document.documentElement.scrollTop||0);} }catch(x){return;}"
        + " if(Math.abs(y-lastY)<8)return; var d=y>lastY?1:-1;lastY=y;send(d,Math.round(y));}"
        + "function q(e){if(!t)t=setTimeout(function(){t=0;h(e);},120);}"
        + "document.addEventListener('scroll',q,true);window.addEventListener('scroll',q,true);})();";

    /** Current second of the first video while it plays past its first second, otherwise -1. */
    public static final String POSITION =
        "(function(){var v=document.querySelector('video');if(v&&!v.paused&&v.currentTime>1){return Math.round(v.currentTime);}return -1;})()";

    /** Element picker: the next click reports a short CSS path of the clicked element to
     *  ShahinFilter.add. Running it again while picking cancels. */
    public static final String PICK =
        "(function(){if(window.__spPicking){window.__spPicking=false;document.body.style.cursor='';return;}"
        + "window.__spPicking=true;document.body.style.cursor='crosshair';"
        + "function path(el){var p=[];while(el&&el.nodeType===1&&p.length<4){var s=el.tagName.toLowerCase();if(el.id){s+='#'+el.id;p.unshift(s);break;}"
        + "var cl=(el.className||'').toString().trim().split(/\\s+/).filter(function(x){return x&&x.length<24;})[0];"
        + "if(cl)s+='.'+cl;p.unshift(s);el=el.parentElement;}return p.join(' > ');}"
        + "function h(e){e.preventDefault();e.stopPropagation();try{ShahinFilter.add(path(e.target));}catch(err){}"
        + "document.removeEventListener('click',h,true);window.__spPicking=false;document.body.style.cursor='';return false;}"
        + "document.addEventListener('click',h,true);})();";

    /** Adds a width=device-width viewport meta tag when the page lacks one. */
    public static final String VIEWPORT_FIX =
        "(function(){if(window.__spVp)return;window.__spVp=1;try{"
        + " var m=document.querySelector('meta[name=\"viewport\"]'); var c=m?(m.getAttribute('content')||''):'';"
        + " if(!m||!/width\\s*=\\s*device-width/i.test(c)){"
        + "  if(!m){m=document.createElement('meta');m.setAttribute('name','viewport');   (document.head||document.documentElement).appendChild(m);}"
        + "  m.setAttribute('content','width=device-width, initial-scale=1'); }}catch(e){}})();";

    /** Keeps at most one video playing: the one closest to the viewport's vertical center. */
    public static final String AUTOPLAY_CAP =
        "(function(){if(window.__spCap)return;window.__spCap=1;"
        + "function cap(){ try{var vs=document.querySelectorAll('video');  if(vs.length<2)return;"
        + "  var mid=(window.innerHeight||800)/2,best=null,bd=1e9,i,r,d;"
        + "  for(i=0;i<vs.length;i++){   r=vs[i].getBoundingClientRect();   if(r.bottom<0||r.top>(window.innerHeight||800)){"
        + "    if(!vs[i].paused){try{vs[i].pause();}catch(e){}}continue;}   d=Math.abs((r.top+r.bottom)/2-mid);   if(d<bd){bd=d;best=vs[i];}}"
        + "  for(i=0;i<vs.length;i++){   if(vs[i]!==best&&!vs[i].paused){try{vs[i].pause();}catch(e){}}} }catch(e){}}"
        + "var t=0;function later(){if(t)return;t=setTimeout(function(){t=0;cap();},700);}"
        + "try{var mo=new MutationObserver(later);mo.observe(document.body,{childList:true,subtree:true});}catch(e){}"
        + "try{window.addEventListener('scroll',later,{passive:true});}catch(e){}setTimeout(cap,1500);})();";

    /** On YouTube, mutes ads, clicks skip/close buttons and runs the ad to its end at high speed;
     *  restores rate and mute state once the ad is gone. */
    public static final String YT_SKIP =
        "(function(){if(window.__spYt)return;window.__spYt=1;var host=location.hostname||'';"
        + "if(host.indexOf('youtube')<0&&host.indexOf('youtu.be')<0)return;var wasMuted=null;"
        + "function tick(){ try{  var p=document.querySelector('.html5-video-player');  var v=document.querySelector('video');"
        + "  var ad=p&&p.classList.contains('ad-showing');  if(ad){"
        + "   if(v&&wasMuted===null){wasMuted=v.muted;try{v.muted=true;}catch(e){}}"
        + "   var sk=document.querySelector('.ytp-skip-ad-button,.ytp-ad-skip-button,.ytp-ad-skip-button-modern,.ytp-ad-skip-button-container button');"
        + "   if(sk){try{sk.click();}catch(e){}}"
        + "   var x=document.querySelector('.ytp-ad-overlay-close-button,.ytp-ad-overlay-close-container button');"
        + "   if(x){try{x.click();}catch(e){}}"
        + "   var b=document.querySelector('.ytp-ad-badge, .ytp-ad-simple-ad-badge');"
        + "   if(b&&b.parentNode){try{b.parentNode.removeChild(b);}catch(e){}}"
        + "   if(v){try{     if(isFinite(v.duration)&&v.duration>0){v.currentTime=v.duration-0.4;}     if(v.playbackRate<8){v.playbackRate=8;}   }catch(e){}}"
        + "  }else{"
        + "   if(v&&v.playbackRate>1.2){try{v.playbackRate=1;}catch(e){}}"
        + "   if(v&&wasMuted!==null){try{v.muted=wasMuted;}catch(e){}wasMuted=null;}"
        + "  } }catch(e){} setTimeout(tick,900);}tick();})();";

    /** Hides known ad containers (YouTube ad renderers, AdSense, ad iframes, generic ad slots)
     *  through a single style element. */
    public static final String AD_HIDE =
        "(function(){var id='sp-adhide';var css='"
        + "ytd-display-ad-renderer,ytd-promoted-sparkles-web-renderer,ytd-in-feed-ad-layout-renderer,ytd-ad-slot-renderer,"
        + "ytd-banner-promo-renderer,ytd-statement-banner-renderer,ytd-promoted-video-renderer,ytd-compact-promoted-video-renderer,"
        + "#masthead-ad,#player-ads,#offer-module,.ytp-ad-module,.video-ads,.ytp-ad-overlay-container,.ytp-ad-progress-list,"
        + ".ytp-ad-text-overlay,.ytp-ad-image-overlay,.ytp-suggested-action,.ytp-featured-product,.ytp-ad-player-overlay-layout,"
        + ".adsbygoogle,ins.adsbygoogle,iframe[src*=\"doubleclick\"],iframe[src*=\"googlesyndication\"],iframe[src*=\"adservice\"],"
        + ".ad-container,.ad-slot,.ad-wrapper,.adunit,.dfp-slot,[data-ad-slot],[data-ad-unit]"
        + "{display:none !important;visibility:hidden !important;height:0 !important;}';"
        + "var el=document.getElementById(id);if(!el){el=document.createElement('style');el.id=id;"
        + "(document.head||document.documentElement).appendChild(el);}el.textContent=css;})();";

    /** Hides short "open in app" style buttons and links, on load and as nodes are added. */
    public static final String OPEN_IN_APP =
        "(function(){if(window.__spOia)return;window.__spOia=1;"
        + "var P=['\\u0641\\u062a\\u062d \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642','\\u0627\\u0641\\u062a\\u062d \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642','\\u062a\\u062b\\u0628\\u064a\\u062a \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642',"
        + "'Open in app','Open the app','Use the app','Get the app','Continue in app','Open app'];"
        + "var SEL='a,button,[role=button],[role=link]';"
        + "function check(el){  if(!el||el.nodeType!==1)return;  if(el.getAttribute&&el.getAttribute('data-sp-oia'))return;"
        + "  var t=(el.textContent||'').trim();  if(!t||t.length>34)return;  var lt=t.toLowerCase();"
        + "  for(var j=0;j<P.length;j++){if(lt.indexOf(P[j].toLowerCase())>=0){"
        + "    el.style.setProperty('display','none','important');    el.setAttribute('data-sp-oia','1');return;}}}"
        + "function scanScope(node){  if(!node||node.nodeType!==1)return;  if(node.matches&&node.matches(SEL))check(node);"
        + "  var inner=node.querySelectorAll?node.querySelectorAll(SEL):[];  for(var i=0;i<inner.length;i++)check(inner[i]);}"
        + "scanScope(document.body);var pend=[],timer=0;"
        + "function flush(){  timer=0;  var batch=pend;pend=[];  for(var i=0;i<batch.length&&i<80;i++)scanScope(batch[i]);}"
        + "try{var mo=new MutationObserver(function(recs){  for(var i=0;i<recs.length;i++){var an=recs[i].addedNodes;"
        + "    for(var k=0;k<an.length;k++){if(an[k].nodeType===1)pend.push(an[k]);}}"
        + "  if(pend.length&&!timer)timer=setTimeout(flush,700);});  mo.observe(document.body,{childList:true,subtree:true});}catch(e){}})();";

    /**
     * Removes "use the app" sheets and modals: dialogs whose text contains a known prompt phrase
     * are hidden together with nearby masks, leftover full-screen backdrops are hidden and page
     * scroll locks are released. Runs on load, on DOM additions and on a periodic sweep.
     */
    public static final String APP_PROMPT =
        "(function(){if(window.__spApp)return;window.__spApp=1;"
        + "var MP=['full app experience','open tiktok lite','open tiktok','full experience on the app','try out more features',"
        + "'download the app','get the app','open in app','open in the app','continue in app','follow the conversation',"
        + "'use the app or log in','use the app to','log in to add comments','add comments','sign up to comment',"
        + "'\u0627\u0641\u062a\u062d \u062a\u064a\u0643 \u062a\u0648\u0643','\u062d\u0645\u0651\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642',"
        + "'\u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642','\u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629',"
        + "'\u0627\u0633\u062a\u062e\u062f\u0645 \u0627\u0644\u062a\u0637\u0628\u064a\u0642','\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0644\u0644\u062a\u0639\u0644\u064a\u0642'];"
        + "var SEL='[class*=\"tt-sheet\"],[class*=\"DivModal\"],[class*=\"BottomSheet\"],[class*=\"Sheet\"],[class*=\"sheet\"],"
        + "[class*=\"modal\"],[class*=\"Modal\"],[class*=\"popup\"],[class*=\"Popup\"],[class*=\"dialog\"],[class*=\"Dialog\"],"
        + "[class*=\"drawer\"],[class*=\"Drawer\"],[class*=\"overlay\"],[class*=\"Overlay\"],[class*=\"DivSlideOverlay\"],"
        + "[role=\"dialog\"],[aria-modal=\"true\"]';"
        + "function cs(el){try{return window.getComputedStyle(el);}catch(e){return null;}}"
        + "function kill(el){if(!el)return;if(el===document.body||el===document.documentElement)return;"
        + "try{ el.style.setProperty('display','none','important'); el.style.setProperty('pointer-events','none','important');"
        + " el.style.setProperty('visibility','hidden','important'); el.setAttribute('aria-hidden','true');el.setAttribute('data-sp-app','1');}catch(e){}}"
        // a fixed/absolute element covering (almost) the whole viewport
        + "function covers(el){ try{  var s=cs(el);if(!s)return false;  if(s.position!=='fixed'&&s.position!=='absolute')return false;"
        + "  var w=window.innerWidth||0,h=window.innerHeight||0;  var r=el.getBoundingClientRect();"
        + "  if(w>0&&h>0&&r.width>=w*0.85&&r.height>=h*0.85)return true;"
        + "  var at=(s.top==='0px'||s.top==='0')&&(s.left==='0px'||s.left==='0');  if(!at)return false;"
        + "  var hw=(s.height==='100%'||s.height==='100vh'||parseFloat(s.height)>=h*0.85);"
        + "  var ww=(s.width==='100%'||s.width==='100vw'||parseFloat(s.width)>=w*0.85);  return hw&&ww; }catch(e){return false;}}"
        // an empty, visible, covering backdrop named like a mask or tinted with translucent rgba
        + "function looksMask(el){ try{  if(!el||el.nodeType!==1)return false;  if(el.getAttribute&&el.getAttribute('data-sp-app'))return false;"
        + "  if(el.querySelector&&el.querySelector('video,canvas,iframe,img'))return false;"
        + "  if(el.querySelector&&el.querySelector('button,a,[role=\"button\"]'))return false;"
        + "  var txt=(el.innerText||el.textContent||'').replace(/\\s+/g,' ').trim();  if(txt.length>24)return false;"
        + "  if(!covers(el))return false;  var s=cs(el);if(!s)return false;  if(s.pointerEvents==='none')return false;"
        + "  if(s.display==='none'||s.visibility==='hidden')return false;  var cn=String(el.className||'');"
        + "  if(/mask|overlay|scrim|backdrop|shade|dim|tt-sheet__mask/i.test(cn))return true;  var bg=s.backgroundColor||'';"
        + "  if(bg.indexOf('rgba')===0){   var a=parseFloat(bg.split(',')[3]);   if(a>0.02&&a<=0.95)return true;  }  return false; }catch(e){return false;}}"
        + "function maskLoose(el){ try{  if(!el||el.nodeType!==1)return false;  if(el.getAttribute&&el.getAttribute('data-sp-app'))return true;"
        + "  if(el.querySelector&&el.querySelector('video,canvas,iframe,img,button,a,[role=\"button\"]'))return false;"
        + "  var txt=(el.innerText||el.textContent||'').replace(/\\s+/g,' ').trim();  if(txt.length>24)return false;"
        + "  return covers(el); }catch(e){return false;}}"
        // re-hide elements the page made visible again
        + "function reinforce(){ try{var els=document.querySelectorAll('[data-sp-app]');"
        + "  for(var i=0;i<els.length&&i<60;i++){var el=els[i];var s2=cs(el);   if(s2&&s2.display!=='none')kill(el);}}catch(e){}}"
        // walks text nodes for prompt phrases and hides their nearest floating or sheet-like ancestor
        + "function phraseSweep(){ try{  if(!document.createTreeWalker||!document.body)return 0;"
        + "  var w=document.createTreeWalker(document.body,4,null,false);  var hits=0,n=0,node;"
        + "  while((node=w.nextNode())&&n<20000){   n++;   var tx=(node.nodeValue||'').toLowerCase();   if(tx.length<4)continue;"
        + "   var found=false;   for(var k=0;k<MP.length;k++){if(tx.indexOf(MP[k])>=0){found=true;break;}}   if(!found)continue;"
        + "   var el=node.parentNode;   for(var up=0;up<6&&el&&el.nodeType===1;up++){"
        + "    if(el===document.body||el===document.documentElement)break;    var cn=String(el.className||'');    var st2=cs(el);"
        + "    var named=/mask|sheet|modal|popup|dialog|drawer|overlay|scrim/i.test(cn);"
        + "    var floating=st2&&(st2.position==='fixed'||st2.position==='absolute');"
        + "    if(named||floating){     if(el.querySelector&&el.querySelector('video'))break;     kill(el);"
        + "     try{var p=el.parentNode;if(p&&p.nodeType===1&&p!==document.body&&p!==document.documentElement){"
        + "      var pn=String(p.className||'');      if(/mask|overlay|modal|sheet|dialog|popup|layer|scrim/i.test(pn))kill(p);}}catch(e){}"
        + "     hits++;break;    }    el=el.parentNode;   }   if(hits>=4)break;  }  return hits; }catch(e){return 0;}}"
        + "var swept=0;function hideMasks(){ try{  swept++;  var list=document.querySelectorAll('div,section,aside,span');  var n=0;"
        + "  for(var i=0;i<list.length&&i<4000;i++){   var el=list[i];   if(looksMask(el)){kill(el);n++;}  }  return n; }catch(e){return 0;}}"
        // removes scroll-lock classes and hidden overflow from html/body
        + "function unlock(){ try{  var els=[document.documentElement,document.body];"
        + "  var locks=['tt-disable-scroll','no-scroll','noscroll','modal-open','overflow-hidden','scroll-lock','sp-no-scroll','is-locked'];"
        + "  for(var i=0;i<els.length;i++){   var el=els[i];if(!el)continue;"
        + "   try{for(var k=0;k<locks.length;k++)el.classList.remove(locks[k]);}catch(e){}   var s=cs(el);"
        + "   if(el.style&&el.style.overflow&&el.style.overflow!=='auto'&&el.style.overflow!=='visible'){    el.style.removeProperty('overflow');}"
        + "   if(s&&(s.overflow==='hidden'||s.overflowY==='hidden')){    el.style.setProperty('overflow','auto','important');"
        + "    el.style.setProperty('overflow-y','auto','important');}  } }catch(e){}}"
        + "function after(){unlock();hideMasks(); setTimeout(hideMasks,80);setTimeout(hideMasks,400);setTimeout(hideMasks,1200);}"
        + "function check(el){ if(!el||el.nodeType!==1)return 0; if(el.getAttribute&&el.getAttribute('data-sp-app'))return 0;"
        + " if(el.querySelector&&el.querySelector('video'))return 0; var t=(el.textContent||'').slice(0,300).toLowerCase(); if(!t)return 0;"
        + " for(var i=0;i<MP.length;i++){  if(t.indexOf(MP[i])>=0){   var p=el.parentNode;   kill(el);"
        + "   try{var dm=el.querySelectorAll?el.querySelectorAll('div,span,section,aside'):[];"
        + "    for(var j=0;j<dm.length&&j<80;j++){if(maskLoose(dm[j]))kill(dm[j]);}}catch(e){}"
        + "   try{var sib=p?p.children:[];    for(var k=0;k<sib.length;k++){var c=sib[k];     if(c===el)continue;"
        + "     var cn=String(c.className||'');     if(/mask|overlay|scrim|backdrop|shade|dim/i.test(cn))kill(c);}}catch(e){}"
        + "   try{if(p&&p.nodeType===1&&p!==document.body&&p!==document.documentElement){var pn=String(p.className||'');"
        + "if(/mask|overlay|modal|sheet|dialog|scrim|backdrop|popup|layer/i.test(pn))kill(p);}}catch(e){}   after();return 1;}} return 0;}"
        + "function scan(node){ if(!node||node.nodeType!==1)return 0; var hit=0; try{if(node.matches&&node.matches(SEL))hit+=check(node);"
        + "  var inner=node.querySelectorAll?node.querySelectorAll(SEL):[];  for(var i=0;i<inner.length&&i<60;i++)hit+=check(inner[i]);}catch(e){} return hit;}"
        + "scan(document.body);var q=[],t2=0;"
        + "function flush(){t2=0;var b=q;q=[];var hit=0; for(var i=0;i<b.length&&i<40;i++)hit+=scan(b[i]); if(hit)after();}"
        + "try{var mo=new MutationObserver(function(rs){ for(var i=0;i<rs.length;i++){var an=rs[i].addedNodes;"
        + "  for(var k=0;k<an.length;k++){if(an[k].nodeType===1)q.push(an[k]);}} if(q.length&&!t2)t2=setTimeout(flush,400);});"
        + " mo.observe(document.body,{childList:true,subtree:true});}catch(e){}"
        + "var ticks=0;try{setInterval(function(){ticks++;scan(document.body);hideMasks();reinforce();if(ticks%2===0&&phraseSweep())after();},2500);}catch(e){}"
        + "setTimeout(function(){hideMasks();},1500);})();";

    /** Hides feed items and articles carrying a short "Sponsored"/"Promoted"/"Ad" label as nodes are added. */
    public static final String SPONSORED =
        "(function(){if(window.__spAds)return;window.__spAds=1;"
        + "var L=['\\u0645\\u0645\\u0648\\u0644','\\u0625\\u0639\\u0644\\u0627\\u0646','Sponsored','Promoted','Ad'];"
        + "function label(node){  if(!node||!node.querySelectorAll)return false;  var els=node.querySelectorAll('span,div,a');"
        + "  for(var i=0;i<els.length&&i<40;i++){    var t=(els[i].textContent||'').trim().toLowerCase();    if(!t||t.length>14)continue;"
        + "    for(var j=0;j<L.length;j++){if(t===L[j].toLowerCase())return true;}  }  return false;}"
        + "function hide(node){if(node&&node.style){node.style.setProperty('display','none','important');}}"
        + "function scan(node){  if(!node||node.nodeType!==1)return;"
        + "  var cand=node.querySelectorAll('[data-e2e=recommend-list-item-container],article,[role=article]');"
        + "  for(var i=0;i<cand.length&&i<40;i++){if(label(cand[i]))hide(cand[i]);}  if(label(node))hide(node);}"
        + "var q=[],t=0;function flush(){t=0;var b=q;q=[];for(var i=0;i<b.length&&i<40;i++)scan(b[i]);}"
        + "try{var mo=new MutationObserver(function(rs){  for(var i=0;i<rs.length;i++){var an=rs[i].addedNodes;"
        + "    for(var k=0;k<an.length;k++){if(an[k].nodeType===1)q.push(an[k]);}}"
        + "  if(q.length&&!t)t=setTimeout(flush,900);});mo.observe(document.body,{childList:true,subtree:true});}catch(e){}})();";

    /**
     * Cosmetic filter: puts the given CSS into a single style element on the page.
     * Returns an empty script for null or empty CSS.
     */
    public static String cosmetic(String css) {
        // Null or empty CSS yields an empty script. Evaluating it changes nothing, so a
        // sp-cosmetic element from an earlier call keeps its old rules rather than being cleared.
        if (css == null || css.isEmpty()) {
            // An empty string is returned rather than null, so callers can pass the result
            // straight to evaluation without a null check.
            return "";
        }
        // The single style element with the id sp-cosmetic is created once and then has its
        // textContent replaced on each call, so rules from successive calls replace each other
        // instead of piling up. Backslashes are escaped before quotes so that the backslashes
        // added for the quotes are not doubled again: a[title='x'] becomes a[title=\'x\'] in the
        // source and evaluates back to the original text. Carriage returns and line feeds become
        // spaces because a raw line break would end the single-quoted literal and make the whole
        // script fail to parse.
        return "(function(){var id='sp-cosmetic';var el=document.getElementById(id);"
            + "if(!el){el=document.createElement('style');el.id=id;(document.head||document.documentElement).appendChild(el);}el.textContent='"
            // escaped for a single-quoted JS string; line breaks become spaces
            + css.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ") + "';})();";
    }
}
