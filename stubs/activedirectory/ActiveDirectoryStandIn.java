/*
 * STAND-IN, for tries and tests only: no Active Directory server can be had here. This is a small
 * directory on UnboundID's in-memory LDAP server that answers as Active Directory does for Spring
 * Security's ActiveDirectoryLdapAuthenticationProvider: a simple bind as user@domain (its
 * userPrincipalName), a search for (&(objectClass=user)(userPrincipalName=...)) under the domain's
 * dc= root, and memberOf for the user's groups. An unknown name or a wrong password gets invalid
 * credentials (result code 49). Its users come from users.ldif beside it.
 */
package activedirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

public class ActiveDirectoryStandIn {

    public static final String DOMAIN = "corp.example";

    public static final String BASE_DN = "dc=corp,dc=example";

    private InMemoryDirectoryServer server;

    public ActiveDirectoryStandIn(int port, String ldifPath) throws LDAPException {
        // Entries are checked against no schema (set below), unlike Active Directory, which
        // enforces its own.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // Active Directory's user class and memberOf are not in the standard schema
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
                    throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                if (bind.getBindDN().contains("@")) {
                    // Active Directory takes a userPrincipalName as bind name; this server takes DNs only
                    SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
                            Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                    if (entry == null) {
                        throw new LDAPException(ResultCode.INVALID_CREDENTIALS,
                                "80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data 52e");
                    }
                    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifPath);
    }

    public void start() throws LDAPException {
        server.startListening();
    }

    /** the address to give to security.active-directory.url */
    public String getUrl() {
        return "ldap://127.0.0.1:" + server.getListenPort() + "/";
    }

    public void stop() {
        server.shutDown(true);
    }

    /** arguments: the port to listen on (0: any free one), and optionally the LDIF file of its users */
    public static void main(String[] args) throws LDAPException {
        ActiveDirectoryStandIn directory = new ActiveDirectoryStandIn(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : "stubs/activedirectory/users.ldif");
        directory.start();
        System.out.println("Active Directory stand-in for domain " + DOMAIN + " at " + directory.getUrl());
    }
}
