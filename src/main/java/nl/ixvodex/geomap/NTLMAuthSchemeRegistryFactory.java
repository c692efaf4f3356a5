/*
 * Builds the Apache HttpClient registry of authentication schemes, with NTLM, Basic, Digest,
 * Negotiate and Kerberos entries. The NTLM provider creates a new NTLMScheme on each call. Its
 * engine uses jcifs to build the Base64 type 1 message from fixed flags, domain and workstation,
 * and the Base64 type 3 message from the server's type 2 challenge together with the credentials.
 */
package nl.ixvodex.geomap;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.protocol.HttpContext;

public final class NTLMAuthSchemeRegistryFactory {
	@SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
	public static Registry<AuthSchemeProvider> create() {
		// NTLM messages are built with jcifs instead of the HttpClient built-in engine
		AuthSchemeProvider authSchemeProvider = (HttpContext context) -> new NTLMScheme(new NTLMEngine() {
			public String generateType1Msg(String domain, String workstation) {
				return Base64.encode(new Type1Message(0xa0088004, domain, workstation).toByteArray());
			}

			public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
				final Type2Message type2Message;
				try {
					// Parsing the decoded challenge can throw IOException; it is rethrown as
					// NTLMEngineException, the exception type this engine method declares.
					type2Message = new Type2Message(Base64.decode(challenge));
				} catch (IOException exc) {
					throw new NTLMEngineException("Invalid NTLM type 2 message", exc);
				}
				int type2Flags = type2Message.getFlags();
				// The type 3 flags copy the challenge flags with the bits of 0x30000 cleared, so
				// challenge flags of 0x00038205 become 0x00008205.
				int type3Flags = type2Flags & ~0x30000;
				return Base64.encode(new Type3Message(type2Message, password, domain, username, workstation, type3Flags).toByteArray());
			}
		});

		// The registry keys are the scheme names that HttpClient matches against the server's
		// authentication challenge.
		return RegistryBuilder.<AuthSchemeProvider>create()
				.register("NTLM", authSchemeProvider)
				.register("Basic", new BasicSchemeFactory())
				.register("Digest", new DigestSchemeFactory())
				.register("Negotiate", new SPNegoSchemeFactory())
				.register("Kerberos", new KerberosSchemeFactory())
				.build();
	}

	/**
	 * The class only offers the static create method and is not meant to be instantiated.
	 */
	private NTLMAuthSchemeRegistryFactory() {
	}
}
