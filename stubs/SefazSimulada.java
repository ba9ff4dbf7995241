/*
 * SEFAZ simulada: substituta, para testes e demonstração, dos web services da SEFAZ
 * (NfeStatusServico2, NfeConsulta2, CteStatusServico, CteConsulta), que não se alcançam daqui.
 * Não é a SEFAZ: HTTPS em 127.0.0.1:443, exige o certificado do cliente e recusa o expirado;
 * responde SOAP 1.2 a partir de stubs/base.txt e do dígito verificador da chave.
 * Da raiz do projeto: java stubs/SefazSimulada.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SefazSimulada {
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	// Elemento de resposta de cada serviço, pelo fim do namespace do WSDL
	static final Map<String, String> RESULTADOS = Map.of("NfeStatusServico2", "nfeStatusServicoNF2Result",
			"NfeConsulta2", "nfeConsultaNF2Result", "CteStatusServico", "cteStatusServicoCTResult", "CteConsulta", "cteConsultaCTResult");
	static Map<String, String> situacaoDaChave = new HashMap<>();
	static Set<String> ufsParalisadas = new HashSet<>();

	public static void main(String[] args) throws Exception {
		for (String linha : Files.readAllLines(Paths.get("stubs/base.txt"))) {
			String[] campos = linha.trim().split("\\s+");
			if (linha.startsWith("#") || campos.length < 2) { continue; }
			if (campos[0].equals("paralisada")) { ufsParalisadas.add(campos[1]); } else { situacaoDaChave.put(campos[0], campos[1]); }
		}
		KeyStore ks = KeyStore.getInstance("pkcs12");
		ks.load(new FileInputStream("stubs/servidor.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		// Aceita o certificado do cliente dentro da validade
		TrustManager validade = new X509TrustManager() {
			// Only the first certificate's dates are checked. The real services also require a
			// client chain issued under ICP-Brasil, which this stub does not verify.
			public void checkClientTrusted(X509Certificate[] cadeia, String tipo) throws CertificateException { cadeia[0].checkValidity(); }
			public void checkServerTrusted(X509Certificate[] cadeia, String tipo) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), new TrustManager[] { validade }, null);
		HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters parametros) {
				SSLParameters sslParametros = ssl.getDefaultSSLParameters();
				sslParametros.setNeedClientAuth(true);
				parametros.setSSLParameters(sslParametros);
			}
		});
		servidor.createContext("/", SefazSimulada::responde);
		servidor.start();
		System.out.println("SEFAZ simulada em https://127.0.0.1:443");
	}

	static void responde(HttpExchange troca) throws IOException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document envelope = dbf.newDocumentBuilder().parse(troca.getRequestBody());
			String cUF = texto((Element) envelope.getElementsByTagNameNS(SOAP12, "Header").item(0), "*", "cUF");
			Element dados = primeiroFilho((Element) envelope.getElementsByTagNameNS(SOAP12, "Body").item(0));
			Element mensagem = primeiroFilho(dados);
			String nsServico = dados.getNamespaceURI();
			String ns = mensagem.getNamespaceURI();
			String documento = ns.endsWith("nfe") ? "NF-e" : "CT-e";
			String nome = mensagem.getLocalName();
			String cStat;
			String campoChave = "";
			if (nome.startsWith("consStatServ")) {
				cStat = ufsParalisadas.contains(cUF) ? "108" : "107";
			} else {
				String tagChave = "ch" + documento.replace("-", "");
				String chave = texto(mensagem, ns, tagChave);
				campoChave = "<" + tagChave + ">" + chave + "</" + tagChave + ">";
				cStat = !digitoVerificadorValido(chave) ? "236" : situacaoDaChave.getOrDefault(chave, "217");
			}
			String nomeRetorno = "retC" + nome.substring(1);
			// Replies carry only tpAmb, verAplic, cStat, xMotivo, cUF and the key. The real
			// services also return fields such as dhRecbto and, for an authorized key, the
			// protocol block, which this stub leaves out.
			String retorno = "<" + nomeRetorno + " versao=\"" + mensagem.getAttribute("versao") + "\" xmlns=\"" + ns + "\"><tpAmb>"
					+ texto(mensagem, ns, "tpAmb") + "</tpAmb><verAplic>SEFAZ-SIMULADA</verAplic><cStat>" + cStat + "</cStat><xMotivo>"
					+ motivo(cStat, documento) + "</xMotivo><cUF>" + cUF + "</cUF>" + campoChave + "</" + nomeRetorno + ">";
			String resultado = RESULTADOS.get(nsServico.substring(nsServico.lastIndexOf('/') + 1));
			byte[] resposta = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><" + resultado
					+ " xmlns=\"" + nsServico + "\">" + retorno + "</" + resultado + "></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			troca.sendResponseHeaders(200, resposta.length);
			OutputStream saida = troca.getResponseBody();
			saida.write(resposta);
			saida.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static String motivo(String cStat, String documento) {
		String artigo = documento.equals("NF-e") ? "a" : "o";
		switch (cStat) {
		case "107": return "Serviço em Operação";
		case "108": return "Serviço Paralisado Momentaneamente";
		case "100": return "Autorizado o uso d" + artigo + " " + documento;
		case "101": return "Cancelamento de " + documento + " homologado";
		case "236": return "Rejeição: Chave de Acesso com dígito verificador inválido";
		default: return "Rejeição: " + documento + " não consta na base de dados da SEFAZ";
		}
	}

	// Módulo 11 sobre os 43 primeiros dígitos, pesos de 2 a 9 da direita para a esquerda
	static boolean digitoVerificadorValido(String chave) {
		if (!chave.matches("\\d{44}")) { return false; }
		int soma = 0;
		for (int i = 42, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) { soma += (chave.charAt(i) - '0') * peso; }
		int resto = soma % 11;
		return chave.charAt(43) - '0' == (resto < 2 ? 0 : 11 - resto);
	}

	static Element primeiroFilho(Element pai) {
		org.w3c.dom.Node filho = pai.getFirstChild();
		while (!(filho instanceof Element)) { filho = filho.getNextSibling(); }
		return (Element) filho;
	}

	static String texto(Element pai, String ns, String tag) {
		return pai.getElementsByTagNameNS(ns, tag).item(0).getTextContent();
	}
}
