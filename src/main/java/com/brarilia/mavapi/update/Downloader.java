/*
 * Fetches update files from one server address at a time with OkHttp: a module's index
 * (<address><module>.idx), its info file (<address><name the index gives>, checked against the
 * index's sha256) and each listed file (<address><file name>), which is streamed into the module's
 * install path under the part of its name after the last '/' and then checked against its size
 * and sha256. initialize applies the config's timeouts (seconds) and proxy and the SSL pins of
 * every UpdateServer; a pin mismatch throws SSLPeerUnverifiedException. An HTTP error status
 * throws DownloaderException and a network failure IOException. attemptStop, callable from
 * another thread, cancels the running request and makes current and later transfers throw
 * UserAbortException until the next initialize.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader {

    public static class UserAbortException extends Exception {
        public UserAbortException(String message) {
            super(message);
        }
    }

    public static class DownloaderException extends Exception {
        public DownloaderException(String message) {
            super(message);
        }
    }

    public OkHttpClient client;
    public Map<String, String> headers = new HashMap<>();
    public volatile boolean stopRequested = false;
    public volatile Call currentCall;

    public void initialize(MavapiConfig config) {
        stopRequested = false;
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        for (MavapiConfig.UpdateServer server : config.getUpdateServers()) {
            HttpUrl url = HttpUrl.parse(server.getAddress());
            if (url != null && server.getSslPins() != null) {
                pinner.add(url.host(), server.getSslPins().toArray(new String[0]));
            }
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .certificatePinner(pinner.build());
        if (config.getProxyHost() != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxyHost(), config.getProxyPort())));
        }
        client = builder.build();
    }

    public void setAdditionalHeader(String name, String value) {
        headers.put(name, value);
    }

    public String downloadIndex(String module, String serverAddress) throws IOException, DownloaderException, UserAbortException {
        try (ResponseBody body = request(serverAddress + module + ".idx")) {
            return body.string();
        }
    }

    /**
     * @throws FailedValidationException when the info file does not match the index's sha256
     */
    public String downloadInfo(ModuleIndex index, String module, String serverAddress)
            throws IOException, DownloaderException, UserAbortException, FailedValidationException {
        byte[] contents;
        try (ResponseBody body = request(serverAddress + index.info)) {
            contents = body.bytes();
        }
        if (!Hashes.sha256(contents).equals(index.sha256)) {
            throw new FailedValidationException("Info file of " + module + " does not match its index");
        }
        return new String(contents, StandardCharsets.UTF_8);
    }

    /**
     * Downloads one file into installPath, overwriting any file of that name.
     *
     * @throws FailedValidationException when the received file differs from its size or sha256
     */
    public void downloadFile(FileEntry file, String installPath, String serverAddress)
            throws IOException, DownloaderException, UserAbortException, FailedValidationException {
        File target = new File(installPath, file.name.substring(file.name.lastIndexOf("/") + 1));
        try (ResponseBody body = request(serverAddress + file.name);
             InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (stopRequested) {
                    throw new UserAbortException("Download of " + file.name + " stopped");
                }
                out.write(buffer, 0, read);
            }
        }
        if (target.length() != file.size || !file.sha256.equals(Hashes.sha256File(target))) {
            throw new FailedValidationException(file.name + " does not match its size or sha256");
        }
    }

    public void attemptStop() {
        stopRequested = true;
        Call call = currentCall;
        if (call != null) {
            call.cancel();
        }
    }

    private ResponseBody request(String url) throws IOException, DownloaderException, UserAbortException {
        if (stopRequested) {
            throw new UserAbortException("Download stopped");
        }
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        currentCall = client.newCall(builder.build());
        Response response = currentCall.execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new DownloaderException("HTTP " + response.code() + " for " + url);
        }
        return response.body();
    }
}
