/*
 * Writes lines to a per-document log file through one static writer that all instances share;
 * IniciaLOG must run before GeraLog and FinalizaLOG.
 */
package alviDor;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PrintArqValida {

    private static PrintWriter xmlRetorno;

    public void IniciaLOG(String PastaDestino,String cChaveDoc) throws IOException {
	// Append mode keeps earlier entries logged under the same key.
	xmlRetorno = new PrintWriter(new FileWriter(PastaDestino +"/"+ cChaveDoc + ".log", true));

    }

    public void FinalizaLOG(String cParte) throws IOException {
	xmlRetorno.close();
 
    }

    public String GeraLog(String mensagem) throws IOException {
	xmlRetorno.println(mensagem);
	return null;
 
    }

}
