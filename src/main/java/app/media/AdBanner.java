/*
 * Wraps an AdMob banner inside a RelativeLayout supplied by the caller. The constructor builds the
 * AdView, attaches a listener and starts loading. The listener sizes the container and inserts the
 * banner only once an ad arrives, so until then the container keeps whatever it already held. The
 * owner forwards pause, resume and destroy from its own lifecycle, while show and hide only toggle
 * the container.
 */
package app.media;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.config.Preferences;

public class AdBanner {

  private RelativeLayout adContainer;
  private AdView adView;
  private RelativeLayout.LayoutParams adLayoutParams;

  public AdBanner(final Context context, RelativeLayout ad_container, AdSize adSize) {
    // When the stored ad-video time falls on today, setup is skipped and both fields stay null, so
    // every other method then does nothing.
    if (DateUtils.isToday(Preferences.getShowAdVideoTime(context))) {
      return;
    }

    adContainer = ad_container;
    if (adView == null) {
      adView = new AdView(context);
      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      adView.setAdSize(adSize);
      adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      adView.setAdListener(new AdListener() {

        @Override
        public void onAdFailedToLoad(int i) {
          MediaUtils.log("[ADMOB][onAdFailedToLoad] " + i);
          if (adContainer != null) {
            try {
              // On a failed load the container goes back to wrapping its content instead of
              // reserving banner height; any exception here is ignored.
              adContainer.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            } catch (Exception e) {
            }
          }
        }

        @Override
        public void onAdLoaded() {
          MediaUtils.log("[ADMOB][onAdLoaded]");
          if (adContainer != null) {
            try {
              // The container height becomes the ad's height in pixels, then any earlier children
              // are replaced by the banner, centred horizontally.
              adContainer.getLayoutParams().height = adView.getAdSize().getHeightInPixels(context);

              adContainer.removeAllViews();
              adContainer.addView(adView, adLayoutParams);
            } catch (Exception e) {
            }
          }
        }
      });
    }

    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }

  public void resume() {
    if (adView != null) {
      adView.resume();
    }
  }

  public void show() {
    if (adContainer != null) {
      adContainer.setVisibility(View.VISIBLE);
      adContainer.bringToFront();
    }
  }

  /**
   * After this the instance is inert; showing ads again needs a new AdBanner.
   */
  public void destroy() {
    if (adContainer != null) {
      adContainer.removeAllViews();
      adContainer = null;
    }

    if (adView != null) {
      adView.destroy();
      adView = null;
    }
  }

  public void hide() {
    if (adContainer != null) {
      adContainer.setVisibility(View.GONE);
    }
  }

  public void pause() {
    if (adView != null) {
      adView.pause();
    }
  }
}
