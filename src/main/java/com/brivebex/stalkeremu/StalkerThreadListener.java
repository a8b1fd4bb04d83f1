package com.brivebex.stalkeremu;

public interface StalkerThreadListener {
    void setConnecting(boolean connecting);
}
