/*
 * Queries the NF-e situation service about one access key. The key given to setChaveNFE is sent
 * whole inside a consSitNFe request, and its first two digits choose the state endpoint.
 * Configuration lives in static fields filled by the instance setters, so all instances share it
 * and the last value set wins; password, key, certificate path and config folder are all needed
 * before ConsultaSituacao runs. That method loads the client PKCS#12 certificate, registers an
 * https Protocol built from it, calls NfeConsulta2Stub and returns the reply XML as a string, or
 * null after logging any failure through PrintArqValida.
 */
package alviDor;

import br.inf.portalfiscal.www.nfe.wsdl.nfeconsulta2.NfeConsulta2Stub;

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

public class ValidaChaveNFe {
	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente;
	/**
	 * Full key, copied unchanged into chNFe; its length and digits are not checked here.
	 */
	private static String chaveDaNFe;
	/**
	 * Reply of the latest call from any instance, or null after a failure; set just before being
	 * returned.
	 */
	private static String StatusNfe;
	private static String caminhoDoCertificadoDoCliente;
	private static String cCodUF;
	private static String cPastaConfig;
	static PrintArqValida Log = new PrintArqValida();

    public void setSenhaCertificado(String cSenhaCertificado) {
    	senhaDoCertificadoDoCliente= cSenhaCertificado;
    }
    /**
     * substring throws for a key shorter than two characters, before any try block could log it.
     */
    public void setChaveNFE(String cNumeroNFE) {
    	chaveDaNFe= cNumeroNFE;
    	// Os dois primeiros digitos da chave sao o codigo da UF
    	cCodUF= cNumeroNFE.substring(0, 2);
    }
    public void setCaminhoCertificado(String cCaminhoCertificadoCliente) {
    	caminhoDoCertificadoDoCliente= cCaminhoCertificadoCliente;
    }
    public void setSerieNFE(String cSerieNFE) {
    }
    public void setPastaConfig(String cPastaConfig) {
    	ValidaChaveNFe.cPastaConfig= cPastaConfig;
    }

	/**
	 * With no key set, cCodUF is null and the first equals throws; the outer catch logs the
	 * exception and returns null.
	 */
	static public String ConsultaSituacao(String[] args) throws IOException  {
		try {
			String codigoDoEstado = cCodUF;
			// Null unless the code is one of the 27 below; new URL then throws into the outer
			// catch. A key beginning with 35, for example, gives code 35 and the SP endpoint.
			String urlAdders = null;
			if (codigoDoEstado.equals("13")){ urlAdders="https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta2";}
			if (codigoDoEstado.equals("29")){ urlAdders="https://nfe.sefaz.ba.gov.br/webservices/nfenw/NfeConsulta2.asmx";}
			if (codigoDoEstado.equals("23")){ urlAdders="https://nfe.sefaz.ce.gov.br/nfe2/services/NfeConsulta2";}
			if (codigoDoEstado.equals("52")){ urlAdders="https://nfe.sefaz.go.gov.br/nfe/services/v2/NfeConsulta2?wsdl";}
			if (codigoDoEstado.equals("31")){ urlAdders="https://nfe.fazenda.mg.gov.br/nfe2/services/NfeConsulta2";}
			if (codigoDoEstado.equals("50")){ urlAdders="https://nfe.fazenda.ms.gov.br/producao/services2/NfeConsulta2";}
			if (codigoDoEstado.equals("51")){ urlAdders="https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta2?wsdl";}
			if (codigoDoEstado.equals("26")){ urlAdders="https://nfe.sefaz.pe.gov.br/nfe-service/services/NfeConsulta2";}
			if (codigoDoEstado.equals("41")){ urlAdders="https://nfe2.fazenda.pr.gov.br/nfe/NFeConsulta2?wsdl";}
			if (codigoDoEstado.equals("43")){ urlAdders="https://nfe.sefaz.rs.gov.br/ws/NfeConsulta/NfeConsulta2.asmx";}
			if (codigoDoEstado.equals("35")){ urlAdders="https://nfe.fazenda.sp.gov.br/nfeweb/services/nfeconsulta2.asmx";}
			// Five codes share this endpoint and eleven share the next; no code sits in two
			// blocks, so urlAdders is set at most once.
			if (codigoDoEstado.equals("32") || codigoDoEstado.equals("21") || codigoDoEstado.equals("15") ||
			    codigoDoEstado.equals("22") || codigoDoEstado.equals("24"))
			   {urlAdders="https://www.sefazvirtual.fazenda.gov.br/NfeConsulta2/NfeConsulta2.asmx";}
			if (codigoDoEstado.equals("12") || codigoDoEstado.equals("27") || codigoDoEstado.equals("16") ||
			    codigoDoEstado.equals("53") || codigoDoEstado.equals("25") || codigoDoEstado.equals("33") ||
			    codigoDoEstado.equals("11") || codigoDoEstado.equals("14") || codigoDoEstado.equals("42") ||
			    codigoDoEstado.equals("28") || codigoDoEstado.equals("17"))
			   {urlAdders="https://nfe.sefazvirtual.rs.gov.br/ws/NfeConsulta/NfeConsulta2.asmx";}
			URL url = new URL(urlAdders);
			// Trust-store file inside the config folder; with no folder set, the path reads
			// null/NFeCacerts.
			String arquivoNFeGeradoParaCadaEstado = cPastaConfig + "/NFeCacerts";
			//Carregando o arquivo do certificado digital do cliente á partir de um local qualquer do disco.
	        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks= KeyStore.getInstance("pkcs12");
			try {
			    // A failed load is only logged, and execution goes on with an unloaded store.
			    // ks.aliases() then throws KeyStoreException, the outer catch adds its own line,
			    // and null is returned.
			    ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			} catch (IOException e) {
				Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido");
				}
			Enumeration<String> aliasesEnum = ks.aliases();
			String alias = "";
			// Takes the first key entry; if there is none, the last alias enumerated is used, or
			// the empty string when the store is empty.
			while(aliasesEnum.hasMoreElements()) {
			    alias = aliasesEnum.nextElement();
			    if (ks.isKeyEntry(alias)) { break; }
			}
			X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);
			// The store password doubles as the key password.
			PrivateKey privateKey = (PrivateKey)ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
			// Gets only the certificate and key here; the trust-store path is added later through
			// setFileCacerts, before the Protocol is registered.
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate ,privateKey);

			//Verificando se o certificado é valido e não está expirado
            try
            {
                // Only expiry is tolerated: it is logged and the call goes on with the expired
                // certificate. A not-yet-valid certificate throws to the outer catch, and null is
                // returned.
                certificate.checkValidity();
            }
            catch (CertificateExpiredException e)
            {
    			Log.GeraLog("Erro## Certificado Expirado!");
            }
			socketFactoryDinamico.setFileCacerts(arquivoNFeGeradoParaCadaEstado);
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// A JVM-wide registration. StatusServNFeValida does the same on each call, so
			// commons-httpclient uses the certificate loaded by whichever of the two classes ran
			// last.
			Protocol.registerProtocol("https", protocol);

			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// The versao here and in setVersaoDados below are both 2.01. Unlike the status
			// request, this body carries no cUF, only the key.
			xml.append("<consSitNFe versao=\"2.01\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<xServ>CONSULTAR</xServ>");
			// The key is inserted as raw text; characters special to XML would make stringToOM
			// throw, and the call would return null.
			xml.append("<chNFe>" + chaveDaNFe + "</chNFe>");
			xml.append("</consSitNFe>");
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());

			NfeConsulta2Stub.NfeDadosMsg dadosMsg = new NfeConsulta2Stub.NfeDadosMsg();
			dadosMsg.setExtraElement(ome);

			NfeConsulta2Stub.NfeCabecMsg nfeCabecMsg = new NfeConsulta2Stub.NfeCabecMsg();
			// Here cUF travels only in this header, taken from the key's first two digits.
			nfeCabecMsg.setCUF(codigoDoEstado);
			nfeCabecMsg.setVersaoDados("2.01");
			NfeConsulta2Stub.NfeCabecMsgE nfeCabecMsgE = new NfeConsulta2Stub.NfeCabecMsgE();
			nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);

			NfeConsulta2Stub stub = new NfeConsulta2Stub(url.toString());
			//Consumo do Serviço
			NfeConsulta2Stub.NfeConsultaNF2Result result = stub.nfeConsultaNF2(dadosMsg, nfeCabecMsgE);
			// The reply is serialized to XML text and returned as is.
			StatusNfe = result.getExtraElement().toString();
		}
		catch (Exception e) {
			// The log line is the exception's class name and message after Erro##.
			Log.GeraLog("Erro##"+e.toString());
			StatusNfe = null;
		}
		return StatusNfe;
	}
}
