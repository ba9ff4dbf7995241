/*
 * Queries a CT-e status web service for one access key and returns the raw response XML as a
 * string, or null when anything fails. The instance setters write static fields that every
 * instance shares, and ConsultaSituacaoCTe reads them, so the key, certificate path, password and
 * config folder must be set before the query. The query picks the endpoint from the key's
 * two-digit state prefix, loads the PKCS#12 client certificate into a socket factory and registers
 * it as the https handler. It then builds a consSitCTe request and sends it through the generated
 * stub, logging errors with an "Erro##" prefix.
 */
package alviDor;

import br.inf.portalfiscal.www.cte.wsdl.cteconsulta.CteConsultaStub;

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

public class ValidaChaveCTe {

    private static final int SSL_PORT = 443;
    private static String senhaDoCertificadoDoCliente;
    private static String chaveDaCTe;

    private static String StatusCte;
    private static String caminhoDoCertificadoDoCliente;
    private static String cCodUF;
    private static String cPastaConfig;

    static PrintArqValida Log = new PrintArqValida();

    public void setSenhaCertificado(String cSenhaCertificado) {
        senhaDoCertificadoDoCliente = cSenhaCertificado;
    }

    /**
     * chaveDaCTe is stored before the substring call, so a key shorter than two characters throws
     * here and leaves cCodUF holding its previous value.
     */
    public void setChaveCTE(String cNumeroCTE) {
        chaveDaCTe = cNumeroCTE;
        // Os dois primeiros digitos da chave sao o codigo da UF
        cCodUF = cNumeroCTE.substring(0, 2);
    }

    public void setCaminhoCertificado(String cCaminhoCertificadoCliente) {
        caminhoDoCertificadoDoCliente = cCaminhoCertificadoCliente;
    }

    public void setSerieCTE(String cSerieCTE) {

    }

    public void setPastaConfig(String cPastaConfig) {
        ValidaChaveCTe.cPastaConfig = cPastaConfig;
    }

    public static void main(String args[]) {
    }

    /**
     * args is never read; all inputs come from the static fields.
     */
    static public String ConsultaSituacaoCTe(String[] args) throws IOException {

        //inicialização SSL
        try {
            String codigoDoEstado = cCodUF;
            String urlAdders = null;
            // These are separate ifs rather than else-ifs, but no code appears in two blocks, so
            // each prefix selects exactly one URL; a key starting with "43" ends with the Rio
            // Grande do Sul address.
            if (codigoDoEstado.equals("31")) {
                // Urls por estado
                urlAdders = "https://cte.fazenda.mg.gov.br/cte/services/CteConsulta"; //Minas Gerais
            }
            if (codigoDoEstado.equals("35")) {
                // Urls por estado
                urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/cteConsulta.asmx";    //Sao Paulo;
            }

            if (codigoDoEstado.equals("43")) {
                // Urls por estado
                urlAdders = "https://cte.sefaz.rs.gov.br/ws/cteconsulta/cteconsulta.asmx"; //Rio Grande do Sul;
            }
            if (codigoDoEstado.equals("50")) {
                // Urls por estado
                urlAdders = "https://producao.cte.ms.gov.br/cteWEB/CteConsulta.asmx"; //Mato Grosso do Sul;
            }
            if (codigoDoEstado.equals("51")) {
                // Urls por estado
                urlAdders = "https://cte.sefaz.mt.gov.br/ctews/services/CteConsulta"; //Mato Grosso;
            }
            if (codigoDoEstado.equals("41")) {
                // Urls por estado
                urlAdders = "https://cte.fazenda.pr.gov.br/cte/CteConsulta?wsdl"; //Parana;
            }
            if (codigoDoEstado.equals("26") || codigoDoEstado.equals("14") || codigoDoEstado.equals("16")) {
                // Urls por estado
                urlAdders = "https://nfe.fazenda.sp.gov.br/cteWEB/services/CteConsulta.asmx"; //Sefaz Virtual
            }
            if (codigoDoEstado.equals("27") || codigoDoEstado.equals("13") || codigoDoEstado.equals("29")
                    || codigoDoEstado.equals("23") || codigoDoEstado.equals("32") || codigoDoEstado.equals("52")
                    || codigoDoEstado.equals("21") || codigoDoEstado.equals("25") || codigoDoEstado.equals("22")
                    || codigoDoEstado.equals("33") || codigoDoEstado.equals("24") || codigoDoEstado.equals("11")
                    || codigoDoEstado.equals("42") || codigoDoEstado.equals("28") || codigoDoEstado.equals("17")) {
                // Urls por estado
                urlAdders = "https://cte.sefaz.rs.gov.br/ws/cteconsulta/cteconsulta.asmx";    //Sefaz Virtual
            }
            // If the prefix matches no block, urlAdders is still null, so new URL throws
            // MalformedURLException and the outer catch returns null.
            URL url = new URL(urlAdders);

            // Trust store path given to the socket factory; for example, a folder of "/opt/cfg"
            // gives "/opt/cfg/NFeCacertsCTe".
            String arquivoCTeGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsCTe";
            //Carregando o arquivo do certificado digital do cliente á partir de um local qualquer do disco.

            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try {
                // A wrong password is only logged here, but the keystore then stays uninitialized,
                // so the aliases call below throws and the method returns null.
                ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());

            } catch (IOException e) {
                Log.GeraLog("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido");

            }
            Enumeration<String> aliasesEnum = ks.aliases();
            String alias = "";
            // Stops at the first alias that holds a private key; if none does, alias keeps the
            // last alias seen, or the empty string for an empty store.
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }

            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);

            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            SocketFactoryDinamico socketFactoryDinamico
                    = new SocketFactoryDinamico(certificate, privateKey);

            //Verificando se o certificado é valido e não está expirado
            try {
                // An expired certificate is logged and the query still runs; a not-yet-valid
                // certificate raises a different exception that reaches the outer catch.
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                Log.GeraLog("Erro## Certificado Expirado!");
            }

            socketFactoryDinamico.setFileCacerts(arquivoCTeGeradoParaCadaEstado);

            // Registration replaces the commons-httpclient https handler for the whole process, so
            // it must happen before the stub sends its request.
            Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
            Protocol.registerProtocol("https", protocol);
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xml.append("<consSitCTe versao=\"1.04\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
            xml.append("<tpAmb>1</tpAmb>");
            xml.append("<xServ>CONSULTAR</xServ>");
            xml.append("<chCTe>");
            xml.append(chaveDaCTe);
            xml.append("</chCTe>");
            xml.append("</consSitCTe>");
            // The request is parsed into an AXIOM element so it can travel as the extra element of
            // CteDadosMsg; a key containing XML markup would make this parse throw.
            OMElement ome = AXIOMUtil.stringToOM(xml.toString());

            CteConsultaStub.CteDadosMsg dadosMsg = new CteConsultaStub.CteDadosMsg();
            dadosMsg.setExtraElement(ome);

            CteConsultaStub.CteCabecMsg cteCabecMsg = new CteConsultaStub.CteCabecMsg();
            cteCabecMsg.setCUF(codigoDoEstado);
            cteCabecMsg.setVersaoDados("1.04");
            CteConsultaStub.CteCabecMsgE cteCabecMsgE = new CteConsultaStub.CteCabecMsgE();
            cteCabecMsgE.setCteCabecMsg(cteCabecMsg);

            CteConsultaStub stub = new CteConsultaStub(url.toString());
            //Consumoo do Serviço

            CteConsultaStub.CteConsultaCTResult result = stub.cteConsultaCT(dadosMsg, cteCabecMsgE);

            // Only the string form of the returned element is kept; none of its fields are
            // inspected here.
            StatusCte = result.getExtraElement().toString();
        } catch (Exception e) {
            Log.GeraLog("Erro##" + e.toString());
            // Resetting the field keeps a status from an earlier successful call from being
            // returned after a failure.
            StatusCte = null;
        }
        return StatusCte;
    }

}
