/*
 * Builds TLS client sockets for Apache Commons HttpClient that present a fixed client certificate
 * and private key and trust only the certificates in a JKS cacerts file. The constructor supplies
 * the identity, and setFileCacerts must be called before any createSocket call. Every createSocket
 * call builds a fresh SSLContext through createSSLContext, so the cacerts file is read again for
 * each connection.
 */
package alviDor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class SocketFactoryDinamico implements ProtocolSocketFactory {
	// Senha padrao do keytool para os arquivos cacerts
	private static final char[] SENHA_CACERTS = "changeit".toCharArray();
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private String fileCacerts;

	public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public void setFileCacerts(String fileCacerts) {
		this.fileCacerts = fileCacerts;
	}

	// Apresenta o certificado do cliente e confia nos certificados do arquivo cacerts
	private SSLContext createSSLContext() throws IOException {
		try {
			KeyStore ksCliente = KeyStore.getInstance("pkcs12");
			// Loading with null initializes an empty in-memory keystore, which setKeyEntry
			// requires.
			ksCliente.load(null, null);
			// The key password must match the one passed to kmf.init below, or the key manager
			// cannot recover the private key.
			ksCliente.setKeyEntry("cliente", privateKey, SENHA_CACERTS, new Certificate[] { certificate });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ksCliente, SENHA_CACERTS);

			KeyStore ksCacerts = KeyStore.getInstance("JKS");
			InputStream entrada = new FileInputStream(fileCacerts);
			try {
				ksCacerts.load(entrada, SENHA_CACERTS);
			} finally {
				entrada.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ksCacerts);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use the default source of randomness.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return sslContext;
		} catch (GeneralSecurityException e) {
			// Security failures are wrapped because the ProtocolSocketFactory methods may only
			// throw IOException.
			throw new IOException(e.toString(), e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// The socket is created unconnected so that binding and a connect timeout can be applied
		// separately.
		Socket socket = createSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// A timeout of 0 waits indefinitely, following Socket.connect.
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return createSSLContext().getSocketFactory().createSocket(host, port);
	}
}
