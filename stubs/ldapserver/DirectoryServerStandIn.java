/*
 * Stand-in for the directory server, for the tests and the example only (not part of the library).
 * It is the UnboundID LDAP SDK's in-memory directory server in one of two flavors:
 * - openldap: the SDK's standard schema, checked (inetOrgPerson users, groupOfNames groups);
 * - ad: stands in for Active Directory, which can't be had here: no schema checking, and the quoted
 *   UTF-16LE password written to unicodePwd becomes the password the user binds with.
 * Both listen for LDAP and LDAPS on localhost. The LDAPS certificate is self-signed for localhost
 * and made at start, and the JVM's default SSLContext is set to trust it, in place of importing the
 * directory's certificate into the JDK trust store.
 */
package ldapserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

public class DirectoryServerStandIn {

    public static final String SUFFIX = "dc=ldap-server,dc=com";

    public static final String ADMIN_DN = "cn=Admin,cn=Users," + SUFFIX;

    public static final String ADMIN_PASSWORD = "password";

    private static final String KEYSTORE_PASSWORD = "stand-in";

    private static SSLUtil sslUtil;

    private final InMemoryDirectoryServer server;

    private DirectoryServerStandIn(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /**
     * Starts a server of the given flavor ("openldap" or "ad") on localhost; 0 takes any free port.
     */
    public static DirectoryServerStandIn start(String flavor, int port, int sslPort) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(SUFFIX);
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        UnicodePasswordInterceptor passwords = null;
        if ("ad".equals(flavor)) {
            config.setSchema(null);
            config.setGenerateOperationalAttributes(false);
            passwords = new UnicodePasswordInterceptor();
            config.addInMemoryOperationInterceptor(passwords);
        } else if (!"openldap".equals(flavor)) {
            throw new IllegalArgumentException("Unknown flavor " + flavor + ": openldap or ad");
        }
        SSLUtil ssl = getSSLUtil();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", null, port, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", null, sslPort, ssl.createSSLServerSocketFactory(), null));

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + SUFFIX, "objectClass: top", "objectClass: domain", "dc: ldap-server");
        server.add("dn: cn=Users," + SUFFIX, "objectClass: top", "objectClass: organizationalRole", "cn: Users");
        server.add("dn: cn=Groups," + SUFFIX, "objectClass: top", "objectClass: organizationalRole", "cn: Groups");
        server.startListening();
        if (passwords != null) {
            passwords.securePort = server.getListenPort("ldaps");
        }
        return new DirectoryServerStandIn(server);
    }

    public int getPort() {
        return server.getListenPort("ldap");
    }

    public int getSSLPort() {
        return server.getListenPort("ldaps");
    }

    /**
     * The server itself, for reading back what the library wrote.
     */
    public InMemoryDirectoryServer getServer() {
        return server;
    }

    public void stop() {
        server.shutDown(true);
    }

    /**
     * Makes the self-signed certificate once a JVM, and sets the default SSLContext to trust it.
     */
    private static synchronized SSLUtil getSSLUtil() throws Exception {
        if (sslUtil == null) {
            File keyStore = File.createTempFile("stand-in", ".p12");
            keyStore.delete();
            keyStore.deleteOnExit();
            ResultCode result = ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate",
                    "--keystore", keyStore.getPath(), "--keystore-password", KEYSTORE_PASSWORD, "--keystore-type", "PKCS12",
                    "--alias", "server-cert", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost",
                    "--subject-alternative-name-ip-address", "127.0.0.1", "--key-algorithm", "RSA", "--key-size-bits", "2048");
            if (result != ResultCode.SUCCESS) {
                throw new IllegalStateException("Could not make the certificate: " + result);
            }
            TrustStoreTrustManager trust = new TrustStoreTrustManager(keyStore, KEYSTORE_PASSWORD.toCharArray(), "PKCS12", true);
            sslUtil = new SSLUtil(new KeyStoreKeyManager(keyStore, KEYSTORE_PASSWORD.toCharArray(), "PKCS12", "server-cert"), trust);
            SSLContext.setDefault(new SSLUtil(trust).createSSLContext());
        }
        return sslUtil;
    }

    /**
     * As Active Directory does, a quoted UTF-16LE value written to unicodePwd over LDAPS sets the
     * password the user binds with; over plain LDAP it is refused.
     */
    private static class UnicodePasswordInterceptor extends InMemoryOperationInterceptor {

        private volatile int securePort;

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
            List<Modification> modifications = new ArrayList<Modification>();
            for (Modification modification : request.getRequest().getModifications()) {
                if ("unicodePwd".equalsIgnoreCase(modification.getAttributeName())) {
                    if (request.getConnectedPort() != securePort) {
                        throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "unicodePwd can only be changed over LDAPS");
                    }
                    byte[][] values = modification.getValueByteArrays();
                    String quoted = values.length == 1 ? new String(values[0], StandardCharsets.UTF_16LE) : "";
                    if (quoted.length() < 2 || !quoted.startsWith("\"") || !quoted.endsWith("\"")) {
                        throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "unicodePwd must be a quoted UTF-16LE string");
                    }
                    modification = new Modification(ModificationType.REPLACE, "userPassword", quoted.substring(1, quoted.length() - 1));
                }
                modifications.add(modification);
            }
            request.setRequest(new ModifyRequest(request.getRequest().getDN(), modifications));
        }
    }
}
