/*
 * Client of the APK cloud. query posts the records' package names, sha256 hashes and signature
 * hashes with the API key and the install's random id to the address in the string resource
 * apc_cloud_url, and fills status and detection of each record the cloud answers for. A refusal
 * (any non-2xx answer) raises MavapiAPCException with the code the cloud gives, or the HTTP status
 * when the body carries none; a network failure raises it without a code.
 */
package com.brarilia.mavapi.cloud.client;

import com.brarilia.mavapi.MavapiAPC;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sdk.apc.core.data.db.PackageRecord;

public final class ApkQueryClient {
    private static ApkQueryClient instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    static class Package {
        String packageName, sha256, signatures, detection;
        Integer status;
    }

    static class Query {
        String apiKey, id;
        List<Package> packages = new ArrayList<>();
    }

    static class Answer {
        List<Package> packages;
        Integer code;
        String message;
    }

    public static synchronized ApkQueryClient getInstance() {
        if (instance == null) {
            instance = new ApkQueryClient();
        }
        return instance;
    }

    public List<PackageRecord> query(String apiKey, String randomId, List<PackageRecord> packages) throws MavapiAPC.MavapiAPCException {
        Query query = new Query();
        query.apiKey = apiKey;
        query.id = randomId;
        Map<String, PackageRecord> byName = new HashMap<>();
        for (PackageRecord pkg : packages) {
            Package p = new Package();
            p.packageName = pkg.packageName;
            p.sha256 = pkg.sha256;
            p.signatures = pkg.signatures;
            query.packages.add(p);
            byName.put(pkg.packageName, pkg);
        }

        String url = MavapiAPC.appContext.getString(com.cyderel.smalloffice.R.string.apc_cloud_url);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(query)))
                .build();
        Answer answer;
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                Answer error = null;
                try {
                    error = gson.fromJson(body, Answer.class);
                } catch (RuntimeException ignored) {
                }
                int httpCode = response.code();
                throw new MavapiAPC.MavapiAPCException(error != null && error.code != null ? error.code : httpCode,
                        error != null && error.message != null ? error.message : "APK cloud refused the query: HTTP " + httpCode);
            }
            answer = gson.fromJson(body, Answer.class);
        } catch (IOException | RuntimeException e) {
            throw new MavapiAPC.MavapiAPCException("APK cloud query failed: " + e.getMessage());
        }

        List<PackageRecord> answered = new ArrayList<>();
        if (answer == null || answer.packages == null) {
            return answered;
        }
        long now = System.currentTimeMillis();
        for (Package p : answer.packages) {
            PackageRecord pkg = byName.get(p.packageName);
            if (pkg == null) {
                continue;
            }
            pkg.status = p.status;
            pkg.detection = p.detection;
            pkg.checkedOn = now;
            answered.add(pkg);
        }
        return answered;
    }
}
