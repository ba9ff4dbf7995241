/*
 * Asks the NF-e status service whether it is operating, for the state whose two-digit code begins
 * the key passed to setChaveNFE. The instance setters only fill static fields, so every instance
 * shares one configuration and the last value set wins. Password, key, certificate path and config
 * folder must all be set before the static ConsultaSituacao runs. That method picks the endpoint
 * from the state code, loads the client PKCS#12 certificate and registers an https Protocol built
 * on it. It then sends a consStatServ request through NfeStatusServico2Stub and returns the reply
 * XML as text, or null after logging any failure through PrintArqValida.
 */
package alviDor;

import br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico2.NfeStatusServico2Stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class StatusServNFeValida {
	/**
	 * Default port of the https Protocol registered below; commons-httpclient falls back to it
	 * when an endpoint URL names no port.
	 */
	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente;
	/**
	 * Shared by all instances; each error path in ConsultaSituacao writes one line beginning with
	 * Erro## through it.
	 */
	static PrintArqValida Log = new PrintArqValida();
	private static String caminhoDoCertificadoDoCliente;
	private static String cCodUF;
	private static String cPastaConfig;
	/**
	 * Static, so it holds the reply of the most recent call made from any instance;
	 * ConsultaSituacao sets it right before returning it.
	 */
	private static String StatusServNfe;

    public void setSenhaCertificado(String cSenhaCertificado) {
    	senhaDoCertificadoDoCliente= cSenhaCertificado;
    }
    public void setChaveNFE(String cNumeroNFE) {
    	// Only the first two characters are kept, as the state code; a key starting with 43, for
    	// example, later selects the RS endpoint. A string shorter than two characters throws
    	// StringIndexOutOfBoundsException here, outside any try block that would log it.
    	cCodUF= cNumeroNFE.substring(0, 2);
    }
    public void setCaminhoCertificado(String cCaminhoCertificadoCliente) {
    	caminhoDoCertificadoDoCliente= cCaminhoCertificadoCliente;
    }
    public void setSerieNFE(String cSerieNFE) {
    }
    public void setPastaConfig(String cPastaConfig) {
    	StatusServNFeValida.cPastaConfig= cPastaConfig;
    }

	/**
	 * If setChaveNFE was never called, codigoDoEstado is null and the first equals throws
	 * NullPointerException, which the outer catch logs before null is returned.
	 */
	public static String ConsultaSituacao(String[] args) throws IOException  {
		try {
			String codigoDoEstado = cCodUF;
			// Stays null for any code outside the 27 listed below; new URL then throws, and the
			// outer catch logs it and returns null.
			String urlAdders = null;
			// The ifs are independent, but no code appears in two of them, so at most one
			// assignment runs per call.
			if (codigoDoEstado.equals("13")){ urlAdders="https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico2";}
			if (codigoDoEstado.equals("29")){ urlAdders="https://nfe.sefaz.ba.gov.br/webservices/nfenw/NfeStatusServico2.asmx";}
			if (codigoDoEstado.equals("23")){ urlAdders="https://nfe.sefaz.ce.gov.br/nfe2/services/NfeStatusServico2";}
			if (codigoDoEstado.equals("52")){ urlAdders="https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeStatusServico2?wsdl";}
			if (codigoDoEstado.equals("31")){ urlAdders="https://nfe.fazenda.mg.gov.br/nfe2/services/NfeStatus2";}
			if (codigoDoEstado.equals("50")){ urlAdders="https://nfe.fazenda.ms.gov.br/producao/services2/NfeStatusServico2";}
			if (codigoDoEstado.equals("51")){ urlAdders="https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico2?wsdl";}
			if (codigoDoEstado.equals("26")){ urlAdders="https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeStatusServico2";}
			if (codigoDoEstado.equals("41")){ urlAdders="https://nfe2.fazenda.pr.gov.br/nfe/NFeStatusServico2?wsdl";}
			if (codigoDoEstado.equals("43")){ urlAdders="https://nfe.sefaz.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";}
			if (codigoDoEstado.equals("35")){ urlAdders="https://nfe.fazenda.sp.gov.br/nfeweb/services/nfestatusservico2.asmx";}
			// These five codes share one endpoint and the eleven in the next block share another;
			// a code added to the table must go in exactly one block.
			if (codigoDoEstado.equals("32") || codigoDoEstado.equals("21") || codigoDoEstado.equals("15") ||
			    codigoDoEstado.equals("22") || codigoDoEstado.equals("24"))
			   {urlAdders="https://www.sefazvirtual.fazenda.gov.br/NfeStatusServico2/NfeStatusServico2.asmx";}
			if (codigoDoEstado.equals("12") || codigoDoEstado.equals("27") || codigoDoEstado.equals("16") ||
			    codigoDoEstado.equals("53") || codigoDoEstado.equals("25") || codigoDoEstado.equals("33") ||
			    codigoDoEstado.equals("11") || codigoDoEstado.equals("14") || codigoDoEstado.equals("42") ||
			    codigoDoEstado.equals("28") || codigoDoEstado.equals("17"))
			   {urlAdders="https://nfe.sefazvirtual.rs.gov.br/ws/NfeStatusServico/NfeStatusServico2.asmx";}
			URL _url = new URL(urlAdders);
			// Trust-store path handed to SocketFactoryDinamico; with no config folder set, the
			// concatenation yields null/NFeCacerts.
			String arquivoNFeGeradoParaCadaEstado = cPastaConfig + "/NFeCacerts";
	        // Seleciona keyStore
	        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks= KeyStore.getInstance("pkcs12");
			try {
			    // A wrong password or unreadable file makes load throw IOException, which is only
			    // logged. The store stays unloaded, so ks.aliases() below throws
			    // KeyStoreException, the outer catch logs a second line, and null is returned.
			    ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			} catch (IOException e) {
				Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido");
				}
			String alias = "";
			Enumeration<String> aliasesEnum = ks.aliases();
			// Stops at the first alias holding a private key; if none does, alias keeps the last
			// alias listed, or stays empty when the store has no entries.
			while(aliasesEnum.hasMoreElements()) {
			    alias = aliasesEnum.nextElement();
			    if (ks.isKeyEntry(alias)) { break; }
			}

			// Seleciona Certificado Digital
			X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);
			// The store password is reused as the key password, so the PKCS#12 file must protect
			// both with the same one.
			PrivateKey privateKey = (PrivateKey)ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            try
            {
                // Only expiry is caught here: an expired certificate is logged and still used for
                // the connection. A not-yet-valid one throws CertificateNotYetValidException to
                // the outer catch and ends the call with null.
                certificate.checkValidity();
            }
            catch (CertificateExpiredException e)
            {
    			Log.GeraLog("Erro## Certificado Expirado!");
            }
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate ,privateKey);
			socketFactoryDinamico.setFileCacerts(arquivoNFeGeradoParaCadaEstado);
			Protocol protocolValida = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// registerProtocol replaces the https handler for the whole JVM, so later
			// commons-httpclient https connections pick up this certificate until another
			// registration replaces it.
			Protocol.registerProtocol("https", protocolValida);

			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<consStatServ versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			// tpAmb is fixed at 1 for every call, and cUF goes both here in the body and in the
			// header below.
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<cUF>" + codigoDoEstado + "</cUF>");
			xml.append("<xServ>STATUS</xServ>");
			xml.append("</consStatServ>");

	         //chamando método para obter um axiom element:
			OMElement omeValida = AXIOMUtil.stringToOM(xml.toString());

			// The parsed consStatServ element is attached to the body message through
			// setExtraElement.
			NfeStatusServico2Stub.NfeDadosMsg dadosNfeValida = new NfeStatusServico2Stub.NfeDadosMsg();
			dadosNfeValida.setExtraElement(omeValida);

			NfeStatusServico2Stub.NfeCabecMsg nfeCabecMsg = new NfeStatusServico2Stub.NfeCabecMsg();
			nfeCabecMsg.setCUF(codigoDoEstado);
			// Kept equal to the versao attribute, 2.00, written into the request body above.
			nfeCabecMsg.setVersaoDados("2.00");

			NfeStatusServico2Stub.NfeCabecMsgE nfeCabecMsgE = new NfeStatusServico2Stub.NfeCabecMsgE();
			nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);
			NfeStatusServico2Stub stub = new NfeStatusServico2Stub(_url.toString());
			NfeStatusServico2Stub.NfeStatusServicoNF2Result result  = stub.nfeStatusServicoNF2(dadosNfeValida, nfeCabecMsgE);
	         // toString on the returned OMElement serializes it to XML text, which is what the
	         // caller receives; if getExtraElement returns null, toString throws
	         // NullPointerException, caught below.
	         StatusServNfe = result.getExtraElement().toString();
		}
        catch (Exception e) {
	         // e.toString puts the exception's class name and message after Erro##.
	         Log.GeraLog("Erro##"+e.toString());
	         StatusServNfe = null;
	    }

		return StatusServNfe;
	}
}
