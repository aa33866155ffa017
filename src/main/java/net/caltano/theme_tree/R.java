package net.caltano.theme_tree;

public final class R {
}
