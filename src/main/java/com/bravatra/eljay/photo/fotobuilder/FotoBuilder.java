/*
 * Talks to a remote XML-over-HTTP photo interface. Each public call builds a map of X-FB-* request
 * headers, sends it to one fixed endpoint with the command in X-FB-Mode, and parses the XML reply
 * into a response class with Simple XML. Login and upload first fetch a fresh challenge to build
 * the auth header, so each of them makes two round trips in that order. Every failure (network
 * error, non-2xx status, parse error) comes back only as a null return, after the stack trace is
 * printed.
 */
package com.bravatra.eljay.photo.fotobuilder;

import android.util.Log;

import com.bravatra.eljay.util.Digest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Responsible for interacting with the FotoBuilder interface
 */
public class FotoBuilder {

    /**
     * Tag for Android log output, used when an upload reply carries an Error.
     */
    private final static String LOG_LABEL = "ElJay-FotoBuilder";

    private final static String BASE_URL = "http://pics.livejournal.com/interface/simple";
    /**
     * Sent as the X-FB-Login.ClientVersion header on every authenticated request.
     */
    private final static String VERSION = "SensicalElJay/1.0";

    public FotoBuilder() {
    }

    /**
     * Requests a challenge without naming a user, and returns null on any failure.
     */
    public String getChallenge() {
        return this.getChallenge(null);
    }

    /**
     * When a username is given, it is sent as X-FB-User so the challenge is requested for that
     * account.
     */
    public String getChallenge(String username) {
        String result = null;

        HashMap<String, String> headers = new HashMap<String, String>();
        if(username != null) {
            headers.put("X-FB-User", username);
        }

        // Null here means the connection failed or the status was outside 200-299.
        InputStream serialData = this.executeRequest("GetChallenge", headers);
        if(serialData == null) {
            return null;
        } else {
            try {
                Serializer serializer = new Persister();
                // The response class is not strict, so extra elements are ignored, but a missing
                // Challenge element throws and yields null.
                GetChallengeResponse gcr = serializer.read(GetChallengeResponse.class, serialData);
                result = gcr.Challenge;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                // The connection's stream is owned here and closed whatever the parse outcome.
                if(serialData != null) {
                    try {
                        serialData.close();
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the parsed login reply, which may hold an Error instead of quota figures. Null means
     * no challenge, no 2xx response or unparsable XML.
     */
    public LoginResponse login(String username, String hashedPassword) {
        LoginResponse result = null;

        // Fetches a new challenge first, so a login makes two requests.
        HashMap<String, String> headers = this.getDefaultHeaders(username, hashedPassword);
        // no challenge could be obtained, so the login cannot be authenticated
        if(headers == null) {
            return null;
        }

        InputStream serialData = this.executeRequest("Login", headers);
        if(serialData == null) {
            result = null;
        } else {
            try {
                Serializer serializer = new Persister();
                result = serializer.read(LoginResponse.class, serialData);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                if(serialData != null) {
                    try {
                        serialData.close();
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * The image stream is sent as the PUT body and read to its end but not closed here, so the
     * caller still owns it.
     */
    public UploadPicResponse uploadPicture(String username, String hashedPassword, InputStream imageContent, String title, String description) {
        UploadPicResponse result = null;

        HashMap<String, String> headers = this.getDefaultHeaders(username, hashedPassword);
        // no challenge could be obtained, so the upload cannot be authenticated
        if(headers == null) {
            return null;
        }
        // A null title or description becomes an empty string, so each header always has a value
        // and a successful result gets non-null fields.
        if(title == null) {
            title = "";
        }
        if(description == null) {
            description = "";
        }
        headers.put("X-FB-UploadPic.Meta.Title", title);
        headers.put("X-FB-UploadPic.Meta.Description", description);

        InputStream serialData = this.executeRequest("UploadPic", headers, imageContent);
        if(serialData == null) {
            result = null;
        } else {
            try {
                Serializer serializer = new Persister();
                result = serializer.read(UploadPicResponse.class, serialData);

                // A reply with an Error element is logged and still returned, without title and
                // description, so callers must check Error themselves.
                if(result.Error != null) {
                    Log.d(LOG_LABEL, result.Error);
                } else {
                    // Title and description are not in the reply XML; they are copied from the
                    // request so the caller gets them alongside PicID and URL.
                    result.title = title;
                    result.description = description;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                if(serialData != null) {
                    try {
                        serialData.close();
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the authenticated header set shared by login and upload. It returns null when no
     * challenge is available, and both callers treat that as failure.
     */
    private HashMap<String, String> getDefaultHeaders(String username, String hashedPassword) {
        HashMap<String, String> headers = new HashMap<String, String>();

        String challenge = getChallenge(username);
        if(challenge == null) {
            headers = null;
        } else {
            headers.put("X-FB-User", username);
            headers.put("X-FB-Auth", this.computeAuthString(challenge, hashedPassword));
            headers.put("X-FB-Login.ClientVersion", VERSION);
        }

        return headers;
    }

    /**
     * Example: challenge "abc" and hashedPassword "xyz" give "crp:abc:" followed by the md5Hex of
     * "abcxyz". The challenge travels in clear, and the password enters only through the digest.
     */
    private String computeAuthString(String challenge, String hashedPassword) {
        Digest d = new Digest();

        String message = challenge + hashedPassword;
        String auth = "crp:" + challenge + ":" + d.md5Hex(message);

        return auth;
    }

    private InputStream executeRequest(String command, HashMap<String, String> headers) {
        return this.executeRequest(command, headers, null);
    }

    /**
     * Sends one command to the fixed endpoint and returns the response body stream, which the
     * caller must close. It returns null on any exception or a non-2xx status.
     */
    private InputStream executeRequest(String command, HashMap<String, String> headers, InputStream putContent) {
        boolean success = true;
        InputStream is = null;

        try {
            URL url = new URL(BASE_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Read timeout is 10 s and connect timeout 15 s; a stalled server surfaces as an
            // exception and a null result.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            // GET is used unless there is content to send, in which case the method is switched to
            // PUT below.
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            if(headers != null) {
                for(String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
            // Every command uses the same URL, so the command is told apart only by this header.
            conn.addRequestProperty("X-FB-Mode", command);

            // Copies the content in 1024-byte chunks, so the whole body is written before the
            // status is read.
            if(putContent != null) {
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                byte b[] = new byte[1024];
                int len;
                while((len = putContent.read(b)) != -1) {
                    os.write(b, 0, len);
                }
            }

            conn.connect();

            // Only 2xx statuses hand back a body; for any other status the result stays null.
            int response = conn.getResponseCode();
            if(response >= 200 && response < 300) {
                is = conn.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(!success) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return is;
    }
}
