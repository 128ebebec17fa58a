/*
 * The server side calls authenticate, and a local client sends what getCredentials returns. Both
 * read the same etc/jmx.secret, which is 64 hex characters made from 32 random bytes. The file is
 * read again on every call.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.discovery.security.HexUtils;

/**
 * Authenticates JMX clients with the user name and a random secret kept in a file
 * under the etc folder; the file is made on first use where create is true.
 */
public class AGSAuthenticator implements JMXAuthenticator {
    private final boolean create;

    public AGSAuthenticator(boolean create) {
        this.create = create;
    }

    /**
     * Returns the credentials that a client sends: the user name and the secret.
     */
    public String[] getCredentials() throws IOException {
        return new String[] { UserContext.getUserName(), secret() };
    }

    public Subject authenticate(Object credentials) {
        try {
            if (!(credentials instanceof String[])) throw new SecurityException("Credentials are missing.");
            String[] given = (String[]) credentials;
            String[] expected = getCredentials();
            // A client must send exactly two strings; any other length, a different user or a
            // different secret is refused with SecurityException.
            if (given.length != 2 || !expected[0].equals(given[0]) || !expected[1].equals(given[1])) {
                throw new SecurityException("Credentials are not valid.");
            }
            // The read-only subject carries one JMXPrincipal named after the user and no
            // credentials.
            return new Subject(true, Collections.singleton(new JMXPrincipal(given[0])),
                    Collections.emptySet(), Collections.emptySet());
        } catch (IOException e) {
            // A secret file that cannot be read, for example one that was never created because
            // create is false, also gets the client refused.
            throw new SecurityException(e);
        }
    }

    /**
     * Synchronized so that two callers on this instance cannot both generate and write a secret.
     */
    private synchronized String secret() throws IOException {
        File file = new File(PathFinder.getEtcDir(create), "jmx.secret");
        if (!file.exists() && create) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            FileUtil.writeStringToFile(file.getPath(), HexUtils.convert(bytes), true);
        }
        return FileUtil.readFileAsString(file.getPath());
    }
}
