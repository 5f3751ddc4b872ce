package com.galnotra.sdk.llhdiagnosis;

public interface LLHNetworkDiagnosisCallback {
    /** type: "dns", "mtr", "ping", "tcpping", "http" or "tag"; ret: the result as JSON text. */
    void onComplete(String type, String ret);
}
