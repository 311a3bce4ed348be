// Stand-in for iflytek's SpeechError: why a speech session ended without a result.
package com.iflytek.cloud;

public class SpeechError {
    private final int errorCode;
    private final String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /** The only outcome this stand-in has: no speech service can be reached. */
    static SpeechError noService() {
        return new SpeechError(20001, "没有可用的语音服务");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return errorDescription + "（错误码：" + errorCode + "）";
    }
}
