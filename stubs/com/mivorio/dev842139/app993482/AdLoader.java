// Stand-in for the ad service (not rebuilt here): it loads no ads.
package com.mivorio.dev842139.app993482;

public class AdLoader {
    static void init() {
    }
}
