// Stand-in for the push-notification service's application base class (not rebuilt here).
package com.mivorio.dev842139.app993482;

import android.app.Application;

public class AirBopApplication extends Application {
}
