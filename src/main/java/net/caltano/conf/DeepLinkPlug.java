package net.caltano.conf;

/**
 * Set-up of deep links at start. gytree:// links reach MainActivity through its manifest intent
 * filter and DeepLinkHandler, so there is nothing to register.
 */
public class DeepLinkPlug {
    public static void init() {
    }
}
