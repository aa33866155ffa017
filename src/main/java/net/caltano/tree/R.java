package net.caltano.tree;

public final class R {
}
