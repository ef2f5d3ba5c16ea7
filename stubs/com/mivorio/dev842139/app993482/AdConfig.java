// Stand-in for the ad service's placement settings (not rebuilt here).
package com.mivorio.dev842139.app993482;

public class AdConfig {
    public enum AdPlacement { CONTENT }
}
