package com.selrira.midapp.sdk;

public final class R {
}
