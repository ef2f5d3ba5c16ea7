// Stand-in for the analytics service's set-up (not rebuilt here).
package com.mivorio.dev842139.app993482;

public class AppSetup {
    static void init() {
    }
}
