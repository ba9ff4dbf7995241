/*
 * Runs the CTe service-status query. Instance setters fill static fields, and the static
 * ConsultaSituacao then reads them. It chooses the web-service address from the UF code and loads
 * the client's PKCS12 certificate. It installs a client-certificate socket factory as the https
 * protocol, sends a consStatServCte request and returns the reply XML as a string, or null after
 * logging any failure.
 */
package alviDor;

import br.inf.portalfiscal.www.cte.wsdl.ctestatusservico.CteStatusServicoStub;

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

public class StatusServCTeValida {
	private static final int SSL_PORT = 443;
	/**
	 * These fields are static, so every instance shares them and the last setter call wins.
	 */
	private static String senhaDoCertificadoDoCliente;
	static PrintArqValida Log = new PrintArqValida();
	private static String caminhoDoCertificadoDoCliente;
	private static String cCodUF;
	private static String cPastaConfig;
	private static String StatusServCte;
	private static String SerieDaCTe;
	
    public void setSenhaCertificado(String cSenhaCertificado) {
    	senhaDoCertificadoDoCliente= cSenhaCertificado;
    }
    public void setChaveCTE(String cNumeroCTE) {
    	// Keeps only the first two characters of the key, the UF code that picks the endpoint and
    	// fills the header's cUF.
    	cCodUF= cNumeroCTE.substring(0, 2);
    }	
    public void setCaminhoCertificado(String cCaminhoCertificadoCliente) {
    	caminhoDoCertificadoDoCliente= cCaminhoCertificadoCliente;
    }	
    public void setSerieCTE(String cSerieCTE) {
    	SerieDaCTe= cSerieCTE;
		// The parsed value is discarded, so a series that is not an integer makes this setter
		// throw NumberFormatException before any query.
		Integer.parseInt(SerieDaCTe);  
    }
    public void setPastaConfig(String cPastaConfig) {
    	StatusServCTeValida.cPastaConfig= cPastaConfig;
    }	
	public static void main(String[] args) {

	}

	public static String ConsultaSituacao(String[] args) throws IOException  {
		try {			
			String codigoDoEstado = cCodUF;
			// Stays null for a UF code in none of the lists. new URL then throws, and the outer
			// catch logs it and returns null.
			String urlAdders = null; 
			if (codigoDoEstado.equals("31")){ urlAdders="https://cte.fazenda.mg.gov.br/cte/services/CteStatusServico";}
			if (codigoDoEstado.equals("35")){ urlAdders="https://nfe.fazenda.sp.gov.br/cteWEB/services/cteStatusServico.asmx";}
			if (codigoDoEstado.equals("43")){ urlAdders="https://cte.sefaz.rs.gov.br/ws/ctestatusservico/ctestatusservico.asmx";}
			if (codigoDoEstado.equals("50")){ urlAdders="https://producao.cte.ms.gov.br/cteWEB/CteStatusServico.asmx";}
			if (codigoDoEstado.equals("51")){ urlAdders="https://cte.sefaz.mt.gov.br/ctews/services/CteStatusServico";}
			if (codigoDoEstado.equals("41")){ urlAdders="https://cte.fazenda.pr.gov.br/cte/CteStatusServico?wsdl";}
			if	(codigoDoEstado.equals("26") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16")) { urlAdders="https://nfe.fazenda.sp.gov.br/cteWEB/services/CteStatusServico.asmx"; }	
		    if (codigoDoEstado.equals("27") || codigoDoEstado.equals("13") || 
			    codigoDoEstado.equals("29") || codigoDoEstado.equals("23") || codigoDoEstado.equals("32") ||
			    codigoDoEstado.equals("52") || codigoDoEstado.equals("21") || codigoDoEstado.equals("25") ||
			    codigoDoEstado.equals("22") || codigoDoEstado.equals("33") || codigoDoEstado.equals("24") ||
			    codigoDoEstado.equals("11") || codigoDoEstado.equals("42") || codigoDoEstado.equals("28") || codigoDoEstado.equals("17"))
			   {urlAdders="https://cte.sefaz.rs.gov.br/ws/ctestatusservico/ctestatusservico.asmx";}				
			URL _url = new URL(urlAdders);
			// The trust-store file handed to the socket factory sits inside the configured config
			// folder.
			String arquivoCTeGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsCTe";
	        // Seleciona keyStore
	        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks= KeyStore.getInstance("pkcs12");
			try {
			    ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			} catch (IOException e) {
				Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido");
				}			
			// Takes the first alias that holds a key. If none does, alias ends as the last one
			// enumerated, and stays "" for an empty keystore.
			String alias = ""; 						
			Enumeration<String> aliasesEnum = ks.aliases(); 
			while(aliasesEnum.hasMoreElements()) {
			    alias = aliasesEnum.nextElement();
			    if (ks.isKeyEntry(alias)) { break; }
			}			
		  
			// Seleciona Certificado Digital
			X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);		
			PrivateKey privateKey = (PrivateKey)ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
			
            try
            {
                // Only expiry is caught and logged here, so the request still goes out. A
                // certificate that is not yet valid throws an exception that the outer catch
                // handles.
                certificate.checkValidity();
            }
            catch (CertificateExpiredException e)
            {
    			Log.GeraLog("Erro## Certificado Expirado!");
            }			
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate ,privateKey);
			socketFactoryDinamico.setFileCacerts(arquivoCTeGeradoParaCadaEstado);
			Protocol protocolValida = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// Commons HttpClient keeps registered protocols globally, so later https calls through
			// that library in this JVM also use this certificate.
			Protocol.registerProtocol("https", protocolValida);	
			
			StringBuilder xml = new StringBuilder();																						                
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");	       	
			// The version in the body, 1.04, matches the header's versaoDados set below.
			xml.append("<consStatServCte versao=\"1.04\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xml.append("<tpAmb>1</tpAmb>");
			xml.append("<xServ>STATUS</xServ>"); 					
			xml.append("</consStatServCte>");								

	         //chamando método para obter um axiom element:
			OMElement omeValida = AXIOMUtil.stringToOM(xml.toString());
			
			CteStatusServicoStub.CteDadosMsg dadosCteValida = new CteStatusServicoStub.CteDadosMsg();
			dadosCteValida.setExtraElement(omeValida);

			CteStatusServicoStub.CteCabecMsg cteCabecMsg = new CteStatusServicoStub.CteCabecMsg();
			cteCabecMsg.setCUF(codigoDoEstado);
			cteCabecMsg.setVersaoDados("1.04");

			CteStatusServicoStub.CteCabecMsgE cteCabecMsgE = new CteStatusServicoStub.CteCabecMsgE();
			cteCabecMsgE.setCteCabecMsg(cteCabecMsg);
			CteStatusServicoStub stub = new CteStatusServicoStub(_url.toString());
			CteStatusServicoStub.CteStatusServicoCTResult result  = stub.cteStatusServicoCT(dadosCteValida, cteCabecMsgE);
	         // The reply element is serialised to a string; MainValida then parses its cStat.
	         StatusServCte = result.getExtraElement().toString();
		} 
        catch (Exception e) {
	         Log.GeraLog("Erro##"+e.toString());
	         // Any failure (bad address, keystore, network or SOAP error) leaves null, and
	         // MainValida's status parser then logs its own error and returns null.
	         StatusServCte = null;
	    }
		
		return StatusServCte;		 
	}
}
