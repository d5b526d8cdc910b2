/*
 * Serializable server connection settings: a base URL, a port defaulting to 80, an account and a
 * password. resolveUri turns a path under the base URL into a full URI. The string getters route
 * through StringUtils.nullToEmpty, and toString masks any non-empty password.
 */
package jp.co.dalvozo.common.model2;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.StringUtils;

public class ServerConfig implements Serializable {

    private String url;
    private int port = 80;
    private String account;
    private String password;

    public ServerConfig() {
    }

    public ServerConfig(String str, int i, String str2, String str3) {
        assign(str, i, str2, str3);
    }

    private void assign(String str, int i, String str2, String str3) {
        url = str;
        port = i;
        account = str2;
        password = str3;
    }

    public int getReserved() {
        return 0;
    }

    /**
     * Joins the base URL and path with FileUtils.joinPath, parses the result, then rebuilds a URI
     * from its protocol, host, path and query using the port field, so any port written in the url
     * string itself is dropped. A malformed URL or URI syntax returns null instead of throwing.
     */
    public URI resolveUri(String path) {
        URI uri = null;
        try {
            URL url1 = new URL(FileUtils.joinPath(url, path));

            // A negative port keeps the host without an explicit port
            if (port < 0) {
                uri = new URI(url1.getProtocol(), url1.getHost(), url1.getPath(), url1.getQuery(), null);
            } else {
                uri = new URI(url1.getProtocol(), null, url1.getHost(), port, url1.getPath(), url1.getQuery(), null);
            }

            return uri;
        } catch (MalformedURLException | URISyntaxException ignored) {}

        return uri;
    }

    public String getUrl() {
        return StringUtils.nullToEmpty(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAccount() {
        return StringUtils.nullToEmpty(account);
    }

    public void setAccount(String str) {
        account = str;
    }

    public String getPassword() {
        return StringUtils.nullToEmpty(password);
    }

    public void setPassword(String str) {
        password = str;
    }

    @Override
    public String toString() {
        // An empty password prints as empty and any other as four asterisks, so the output shows
        // whether one is set but never its characters.
        return "{ url=" + getUrl() + ", portNo=" + getPort() + ", account=" + getAccount() + ", password=" + (getPassword().isEmpty() ? "" : "****") + " }";
    }
}
