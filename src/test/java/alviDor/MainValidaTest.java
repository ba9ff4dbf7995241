/*
 * Starts the simulated authority once for the whole class, then launches the validator's main
 * class for each case. Each launch gets a hosts file, so service names resolve to the local
 * server. Before each run, the case deletes the log file named after the key in stubs/conf, then
 * reads back the lines the run leaves and compares them with the expected Retorno## or Erro##
 * text. The param helper writes extra configuration files that point at other certificates, for
 * the wrong-password and expired-certificate cases.
 */
package alviDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Cada caso roda alviDor.MainValida numa JVM nova, como o ERP, contra a SEFAZ simulada de stubs/
public class MainValidaTest {
	/**
	 * Both child processes run on the same Java installation as the tests.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * The server and every validator run append their console output here, so one file gathers the
	 * output of all cases.
	 */
	private static final File SAIDA = new File("target/MainValidaTest.out");
	private static final String PARAM = "stubs/param.xml";
	private static final String NFE_AUTORIZADA = "43261212345678000195550010000001231000001230";
	/**
	 * Started once before all cases and destroyed after the last one.
	 */
	private static Process sefaz;

	@BeforeClass
	public static void iniciaSefazSimulada() throws Exception {
		// Passing a .java file to the launcher runs it in source-file mode, which needs JDK 11 or
		// later.
		sefaz = new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "stubs/SefazSimulada.java")
				.redirectErrorStream(true).redirectOutput(Redirect.appendTo(SAIDA)).start();
		// Polls the port until a TCP connection succeeds: 301 attempts with 300 pauses of 100 ms,
		// about 30 seconds. After that, the last connection error fails the whole class.
		for (int tentativa = 0; ; tentativa++) {
			try (Socket conexao = new Socket("127.0.0.1", 443)) {
				return;
			} catch (IOException e) {
				if (tentativa == 300) { throw e; }
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void paraSefazSimulada() {
		sefaz.destroy();
	}

	private static List<String> valida(String tipo, String chave, String param) throws Exception {
		// Uses the default hosts file from stubs.
		return valida(tipo, chave, param, "stubs/hosts");
	}

	private static List<String> valida(String tipo, String chave, String param, String hosts) throws Exception {
		// Deleted first, so lines left by an earlier run with the same key cannot pass as this
		// run's result.
		File log = new File("stubs/conf/" + chave + ".log");
		log.delete();
		// jdk.net.hosts.file makes the child resolve names only from the given file. The child
		// also inherits the test classpath and receives the type, 1, the key and the parameter
		// file as arguments.
		Process valida = new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "-Djdk.net.hosts.file=" + hosts, "-cp",
				System.getProperty("java.class.path"), "alviDor.MainValida", tipo, "1", chave, param)
				.redirectErrorStream(true).redirectOutput(Redirect.appendTo(SAIDA)).start();
		// The case fails if the run takes over 60 seconds; the exit code is never checked, only
		// the log.
		assertTrue(valida.waitFor(60, TimeUnit.SECONDS));
		// If the run wrote no log file, readAllLines throws NoSuchFileException and the case
		// errors out.
		return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
	}

	private static String param(String senha, String certificado) throws IOException {
		// One file per certificate name under target. The password and name are pasted into the
		// XML unescaped, with stubs/<name>.p12 as the certificate and stubs/conf as the config
		// folder.
		File param = new File("target/param-" + certificado + ".xml");
		try (FileWriter xml = new FileWriter(param)) {
			xml.write("<ttDadosXMLLoader><senha-certif>" + senha + "</senha-certif><arq-certif>stubs/" + certificado
					+ ".p12</arq-certif><pasta-conf>stubs/conf</pasta-conf></ttDadosXMLLoader>");
		}
		return param.getPath();
	}

	@Test
	public void nfeAutorizada() throws Exception {
		// The log must hold exactly this one line.
		assertEquals(Arrays.asList("Retorno##" + NFE_AUTORIZADA + "##100##Autorizado o uso da NF-e"),
				valida("Nfe", NFE_AUTORIZADA, PARAM));
	}

	@Test
	public void cteAutorizado() throws Exception {
		String chave = "43261212345678000195570010000002011000002011";
		assertEquals(Arrays.asList("Retorno##" + chave + "##100##Autorizado o uso do CT-e"), valida("Cte", chave, PARAM));
	}

	@Test
	public void cteVaiAoAutorizadorDaSuaUF() throws Exception {
		// Só o host do CT-e de MS resolve: a chave de MS (UF 50) chega nele, a de MT (UF 51) não
		File hosts = new File("target/hosts-cte-ms");
		// This hosts file lists a single name, so any other service host fails to resolve in the
		// child process.
		Files.write(hosts.toPath(), "127.0.0.1 producao.cte.ms.gov.br\n".getBytes(StandardCharsets.UTF_8));
		String ms = "50261212345678000195570010000002051000002058";
		assertEquals(Arrays.asList("Retorno##" + ms + "##217##Rejeição: CT-e não consta na base de dados da SEFAZ"),
				valida("Cte", ms, PARAM, hosts.getPath()));
		List<String> log = valida("Cte", "51261212345678000195570010000002061000002060", PARAM, hosts.getPath());
		// Only the last log line is compared, so earlier lines of this run are not constrained.
		assertEquals("Erro##Serviço CTe Indisponível SEFAZ MT", log.get(log.size() - 1));
	}

	@Test
	public void servicoParalisadoNaUF() throws Exception {
		assertEquals(Arrays.asList("Erro##Serviço CTe Indisponível SEFAZ SP"),
				valida("Cte", "35261212345678000195570010000002031000002030", PARAM));
		assertEquals(Arrays.asList("Erro##Serviço NFE Indisponível SEFAZ SP"),
				valida("Nfe", "35261212345678000195550010000001261000001265", PARAM));
	}

	@Test
	public void chaveForaDaBaseEDigitoVerificadorInvalido() throws Exception {
		// Expects 217 for a key the server does not know, then 236 for a key whose final digit
		// fails the modulo 11 check.
		String foraDaBase = "43261212345678000195550010000001251000001251";
		assertEquals(Arrays.asList("Retorno##" + foraDaBase + "##217##Rejeição: NF-e não consta na base de dados da SEFAZ"),
				valida("Nfe", foraDaBase, PARAM));
		String digitoInvalido = "43261212345678000195570010000002011000002019";
		assertEquals(Arrays.asList("Retorno##" + digitoInvalido + "##236##Rejeição: Chave de Acesso com dígito verificador inválido"),
				valida("Cte", digitoInvalido, PARAM));
	}

	@Test
	public void certificadoComSenhaErradaOuExpirado() throws Exception {
		// With the wrong password, the key-store error must be the first line, and the
		// unavailable-service line must still appear later in the same log.
		List<String> log = valida("Nfe", NFE_AUTORIZADA, param("errada", "cliente"));
		assertEquals("Erro##Senha do Certificado Digital esta incorreta ou Certificado inválido", log.get(0));
		assertTrue(log.contains("Erro##Serviço NFE Indisponível SEFAZ RS"));
		// Expired certificate with its correct password: the expiry line must come first.
		log = valida("Nfe", NFE_AUTORIZADA, param("senha123", "cliente-expirado"));
		assertEquals("Erro## Certificado Expirado!", log.get(0));
		assertTrue(log.contains("Erro##Serviço NFE Indisponível SEFAZ RS"));
	}
}
