/*
 * Holds one process-wide Context in a lazily created singleton, using double-checked locking on a
 * volatile field; getAppContext needs getInstance to have run first.
 */
package app.media;

import android.content.Context;

public class AppContextHolder {

  private static volatile AppContextHolder instance = null;
  private Context context;

  public AppContextHolder(Context context) {
    this.context = context;
  }

  /**
   * The first caller's context wins; later arguments are ignored.
   */
  public static AppContextHolder getInstance(Context context) {
    if (instance == null) {
      synchronized (AppContextHolder.class) {
        if (instance == null) {
          instance = new AppContextHolder(context);
        }
      }
    }
    return instance;
  }

  public static Context getAppContext() {
    return instance.context;
  }
}
