package app.activation;

import com.selrira.midapp.ast.api.information.AstInformation;

import java.security.cert.X509Certificate;

/**
 * What the SDK knows about the running session: the client information given to init (cleared
 * on exit) and the data the native side reports (tenant, SDK version, device id, certificate).
 */
public enum SdkInformation implements AstInformation {
    INSTANCE;

    private final Client client = new Client();
    private final Data data = new Data();

    /**
     * The client information, to be changed.
     */
    public Client clientInformation() {
        return client;
    }

    @Override
    public ClientInformation getClientInformation() {
        return client;
    }

    public Data getData() {
        return data;
    }

    /**
     * The same object as getData.
     */
    public Data getSettings() {
        return data;
    }

    public static final class Client implements ClientInformation {
        private String appId;
        private PacketHeader header;
        private String appVersion;

        public synchronized void setAppId(String appId) {
            this.appId = appId;
        }

        public synchronized void setHeader(PacketHeader header) {
            this.header = header;
        }

        public synchronized void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public synchronized void clear() {
            appId = null;
            header = null;
            appVersion = null;
        }

        /** the appId given to init */
        @Override
        public synchronized String getLocale() {
            return appId;
        }

        @Override
        public synchronized byte[] getVersion() {
            return header == null ? null : header.toBytes();
        }

        /** the client version given to init */
        @Override
        public synchronized String getAppName() {
            return appVersion;
        }
    }

    public static final class Data {
        private String tenantId;
        private String sdkVersion;
        private Integer deviceId;
        private X509Certificate certificate;
        private int serverBusyTimeout = -1;

        public synchronized void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public synchronized void setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public synchronized void setDeviceId(Integer deviceId) {
            this.deviceId = deviceId;
        }

        public synchronized void setCertificate(X509Certificate certificate) {
            this.certificate = certificate;
        }

        public synchronized void setServerBusyTimeout(int serverBusyTimeout) {
            this.serverBusyTimeout = serverBusyTimeout;
        }

        /** -1 while not configured */
        public synchronized int getServerBusyTimeout() {
            return serverBusyTimeout;
        }
    }
}
