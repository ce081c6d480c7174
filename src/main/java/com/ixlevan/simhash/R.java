package com.ixlevan.simhash;

public final class R {
}
