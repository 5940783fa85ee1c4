/*
 * Decides which WebView requests to block and supplies what is needed to do it: an empty response,
 * CSS built from the FilterLists cosmetic selectors, and a script that hides feed posts carrying a
 * sponsored label. shouldBlock checks the page's filter setting, then runs the request host
 * through the CDN allow-list and FilterLists. Each blocked request bumps static counters. Those
 * are added to the stored "blocked_total" preference on every twentieth block, or when flush is
 * called.
 */
package com.fenvotra.shahinplay;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

/**
 * Shahin Guard — network-level ad &amp; tracker blocking (shouldInterceptRequest),
 * backed by {@link FilterLists}, plus cosmetic filtering. Strategy:
 * <ul>
 *   <li>Domain blocking — block ad/tracker hosts, while <b>allowing</b>
 *       the CDNs real sites need so video/images still load.</li>
 *   <li>Cosmetic filtering — hide sponsored containers in the DOM.</li>
 *   <li>Per-site bypass + global toggle.</li>
 * </ul>
 */
public class AdBlock {

  // CDNs that video/image players depend on. Never block these by the list.
  private static final String[] ALLOW = new String[] {
      "fbcdn.net", "fbsbx.com", "cdninstagram.com", "ytimg.com", "ggpht.com",
      "gstatic.com", "googleusercontent.com", "googlevideo.com",
      "twimg.com", "tiktokcdn.com", "tiktokv.com",
      "akamaihd.net", "akamaized.net", "cloudfront.net", "fastly.net",
      "jsdelivr.net", "unpkg.com", "cdnjs.cloudflare.com", "wp.com", "licdn.com"
  };

  /** Is this host part of a real CDN we must never block? */
  public static boolean allowed(String host) {
    if (host == null) return false;
    for (String a : ALLOW) {
      // Matches whole labels only: "r3.googlevideo.com" and "googlevideo.com" pass,
      // "notgooglevideo.com" does not.
      if (host.equals(a) || host.endsWith("." + a)) return true;
    }
    return false;
  }

  // Hides feed posts labelled as sponsored, matching the label in several languages.
  public static final String SPONSORED_JS =
      "(function(){try{"
          + "var w=['Sponsored','\u0645\u0645\u0648\u0644','\u0645\u064f\u0645\u0648\u064e\u0651\u0644','Gesponsert','Patrocinado'];"
          + "var all=document.querySelectorAll('div[role=article],div[data-pagelet^=FeedUnit],div[data-ad-preview]');"
          + "for(var i=0;i<all.length;i++){var t=(all[i].innerText||'').slice(0,400);"
          + "for(var j=0;j<w.length;j++){if(t.indexOf(w[j])>=0){all[i].style.display='none';break;}}}"
          + "}catch(e){}})();";

  // Session counter + throttled persistence (persisted every 20 blocks).
  private static int session;
  /**
   * Both counters grow by one per blocked request. pending only decides when to persist, while
   * session holds the count not yet added to the stored total.
   */
  private static int pending;

  /** Is this host an ad/tracker? Allow-list always wins. */
  public static boolean blockedHost(String host) {
    return blockedHost(host, null);
  }

  public static void note(Context ctx) {
    session++;
    // On the 20th call since the last reset, session (20 if nothing else cleared it) is added to
    // blocked_total, and both counters restart at 0.
    if (++pending >= 20) {
      pending = 0;
      Prefs.setInt(ctx, "blocked_total", Prefs.getInt(ctx, "blocked_total", 0) + session);
      session = 0;
    }
  }

  public static int seen() {
    return session;
  }

  /** Persist any unflushed count. */
  public static void flush(Context ctx) {
    // Writes only when there is something to add, then clears both counters so the next persist
    // starts a fresh batch of 20.
    if (session > 0) {
      Prefs.setInt(ctx, "blocked_total", Prefs.getInt(ctx, "blocked_total", 0) + session);
      session = 0;
    }
    pending = 0;
  }

  public static boolean enabledFor(Context ctx, String host) {
    // The global switch overrides everything. With it on, an empty or null page host is filtered,
    // and any other host is filtered unless its own "filter:" key was set to false.
    if (!Prefs.getBool(ctx, "filter_default", true)) return false;
    if (host == null || host.isEmpty()) return true;
    return Prefs.getBool(ctx, "filter:" + host, true);
  }

  public static void setEnabledFor(Context ctx, String host, boolean on) {
    // An empty or null host targets the global default rather than a per-site key.
    if (host == null || host.isEmpty()) {
      Prefs.setBool(ctx, "filter_default", on);
    } else {
      Prefs.setBool(ctx, "filter:" + host, on);
    }
  }

  // First-party check: the host equals the page host (without "www."), or one is a subdomain of the other.
  private static boolean sameSite(String host, String pageHost) {
    if (pageHost == null || pageHost.isEmpty()) return false;
    String h = host.toLowerCase(), p = pageHost.toLowerCase();
    if (p.startsWith("www.")) p = p.substring(4);
    if (p.isEmpty()) return false;
    return h.equals(p) || h.endsWith("." + p) || p.endsWith("." + h);
  }

  public static boolean blockedHost(String host, String pageHost) {
    // Null hosts and hosts shorter than four characters are never blocked.
    if (host == null || host.length() < 4) return false;
    if (allowed(host)) return false;          // real CDNs: never block
    if (sameSite(host, pageHost)) return false; // first-party: never block
    return FilterLists.isBlocked(host);
  }

  /**
   * Core check used from shouldInterceptRequest. @pageHost is the host
   * of the page being viewed. Returns true if the request should be blocked.
   */
  public static boolean shouldBlock(Context ctx, String url, String pageHost) {
    // Only URLs starting with "http" are considered, and the page's filter setting is checked
    // before any parsing.
    if (url == null || !url.startsWith("http")) return false;
    if (!enabledFor(ctx, pageHost)) return false;
    String h;
    try { h = Uri.parse(url).getHost(); } catch (Exception e) { return false; }
    if (h == null) return false;
    // Only requests that are actually blocked reach note(), so the counters count blocks, not
    // checks.
    if (!blockedHost(h, pageHost)) return false;
    note(ctx);
    return true;
  }

  public static int sessionBlocked() { return session; }

  /**
   * The stored total plus blocks from the current batch that are not yet persisted.
   */
  public static int totalBlocked(Context ctx) {
    return Prefs.getInt(ctx, "blocked_total", 0) + session;
  }

  /**
   * Clears session without persisting it and leaves pending as it is.
   */
  public static void resetSession() { session = 0; }

  /** An empty response that satisfies a blocked request. */
  public static WebResourceResponse empty() {
    // A zero-byte text/plain body, so the blocked request completes with empty content.
    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
  }

  /** CSS that hides the cosmetic selectors from the filter lists. */
  public static String cosmeticCss(Context ctx) {
    String sel = FilterLists.cosmetic(ctx);
    if (sel.isEmpty()) return "";
    // Each selector gets the prefix for higher specificity: ".ad,#top" becomes "html body .ad,html
    // body #top{display:none !important}". With no selectors, an empty string is returned.
    return "html body " + sel.replace(",", ",html body ") + "{display:none !important}";
  }
}
