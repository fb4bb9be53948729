package io.openinstall.api;

/** Stand-in for OpenInstall's SDK, which no registry serves: the data bound to a link. */
public class OpData {
    private final String channelCode;
    private final String bindData;

    public OpData(String channelCode, String bindData) {
        this.channelCode = channelCode;
        this.bindData = bindData;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getBindData() {
        return bindData;
    }
}
