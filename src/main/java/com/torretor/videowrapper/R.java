package com.torretor.videowrapper;

public final class R {
    public R() {
    }
}
