/*
 * Checks whether an NFe or CTe key is valid by calling the fiscal web services, and logs the
 * outcome. main reads four positional arguments and pulls the certificate password, certificate
 * path and config folder from a parameter XML file. It then runs a service-status query. Only when
 * that reply's cStat is "107" does it run the per-key query, whose cStat and xMotivo go to the
 * log. Otherwise it logs which service group is unavailable for the key's UF code. All state sits
 * in static fields that main and the parsing helpers share, and the log is opened before any query
 * and closed last.
 */
package alviDor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainValida {
	/**
	 * Shared by main and every helper. Each failure inside a helper is written here instead of
	 * being rethrown.
	 */
	static PrintArqValida Log = new PrintArqValida();
	static String cTipoArq = null;
	static String serieDanfe = null;
	/**
	 * Also read by readXmlFromString and readXmlFromStringCTe to build their "Retorno" log line,
	 * so it must be set before either parser runs.
	 */
	static String chaveDanfe = null;
	static String SenhaCertif = null;
	static String CaminhoCert = null;
	static String NomeArq = null;
	static String cUFExtenso = null;
	static File XmlParam= null; 
	static String cPastaConf = null;
	static String SitNfe = null; 
	static String StatusServico = null;
	static String SitCte = null;
	static String contRetorno = null;

	public static void main(String[] args) throws Exception {

		// Arguments are positional: 0 type, 1 series, 2 key, 3 parameter file path. With fewer
		// arguments the later fields stay null, and arguments past the fourth are ignored.
		for(int i=0; i < args.length; i++) {
			if (i==0) {
			    cTipoArq= args[i];
			}
            if (i==1) {
            	serieDanfe= args[i];
            }
            if (i==2) {
            	chaveDanfe=  args[i];
            }
			if (i==3) {
				XmlParam = new File(args[i]);				
			}
		}		
		// Each call reparses the parameter file and picks a tag by index: 6 is senha-certif, 7 is
		// arq-certif, 9 is pasta-conf. With fewer than four arguments XmlParam is null;
		// readXmlParam then catches the exception, logs it and returns null.
		SenhaCertif = readXmlParam(XmlParam,6);
		CaminhoCert = readXmlParam(XmlParam,7);
		cPastaConf = readXmlParam(XmlParam,9);			
		
		// Opened with the config folder and key before any query, and closed by FinalizaLOG at the
		// end of main.
		Log.IniciaLOG(cPastaConf,chaveDanfe);			
		// Only the exact, case-sensitive type "Nfe" takes this branch. Every other value,
		// including a missing type, goes to the CTe branch.
		if (chaveDanfe != null && "Nfe".equals(cTipoArq)) {	
			   // The first two characters of the key are the UF code used to choose the
			   // unavailability message. A key shorter than two characters makes substring throw.
			   cUFExtenso = chaveDanfe.substring(0, 2);				
	    	   StatusServNFeValida ConsultaStatus = new  StatusServNFeValida();
		       ConsultaStatus.setChaveNFE(chaveDanfe);
		       ConsultaStatus.setSenhaCertificado(SenhaCertif);
		       ConsultaStatus.setCaminhoCertificado(CaminhoCert);
		       ConsultaStatus.setSerieNFE(serieDanfe);  		       
		       ConsultaStatus.setPastaConfig(cPastaConf);
      	       // The setters above must all run before this call. The reply XML is then reduced to
      	       // the cStat of its retConsStatServ element.
      	       contRetorno = ConsultaStatus.ConsultaSituacao(null);
		       StatusServico = readXmlFromStringStatus(contRetorno);		  
		       // The per-key query runs only for status "107". Any other value, or null when
		       // parsing failed, falls to the messages below. Example: key "35…" with status "108"
		       // logs only the SP message. A UF code in none of the lists logs nothing.
		       if ("107".equals(StatusServico)) {
		    	   ValidaChaveNFe ConsultaNFe = new ValidaChaveNFe();
		    	   ConsultaNFe.setChaveNFE(chaveDanfe);
		    	   ConsultaNFe.setSerieNFE(serieDanfe);
		    	   ConsultaNFe.setSenhaCertificado(SenhaCertif);
		    	   ConsultaNFe.setCaminhoCertificado(CaminhoCert);		    	   
		    	   ConsultaNFe.setPastaConfig(cPastaConf);     
		    	   contRetorno = ConsultaNFe.ConsultaSituacao(null);
		    	   // readXmlFromString logs "Retorno##key##cStat##xMotivo" itself; SitNfe keeps
		    	   // only the cStat.
		    	   SitNfe = readXmlFromString(contRetorno);
		       }else {				
		    	   if(cUFExtenso.equals("13")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ AM");	};
					if(cUFExtenso.equals("29")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ BA");	};	
					if(cUFExtenso.equals("23")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ CE");	};						
					if(cUFExtenso.equals("52")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ GO");	};	
					if(cUFExtenso.equals("31")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ MG");	};	
					if(cUFExtenso.equals("50")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ MS");	};	
					if(cUFExtenso.equals("51")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ MT");	};	
					if(cUFExtenso.equals("26")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ PE");	};	
					if(cUFExtenso.equals("41")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ PR");	};	
					if(cUFExtenso.equals("43")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ RS");	};	
					if(cUFExtenso.equals("35")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ SP");	};	
					// These five codes share the SVAN message instead of a state-specific one.
					if(cUFExtenso.equals("32") || cUFExtenso.equals("21") || cUFExtenso.equals("15") || cUFExtenso.equals("22") || cUFExtenso.equals("24")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");	};	
					if(cUFExtenso.equals("12") || cUFExtenso.equals("27") || cUFExtenso.equals("16") || cUFExtenso.equals("53") || cUFExtenso.equals("25") || cUFExtenso.equals("33") || cUFExtenso.equals("11") || cUFExtenso.equals("14") || cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17")) { Log.GeraLog("Erro##Serviço NFE Indisponível SEFAZ VIRTUAL RS (SVRS)");	};					
		       }
		}else {
			   // The CTe branch follows the same two-step flow as the NFe one, but with CTe
			   // classes and different UF groupings.
			   cUFExtenso = chaveDanfe.substring(0, 2);				
	    	   StatusServCTeValida ConsultaStatusCTe = new  StatusServCTeValida();
	    	   ConsultaStatusCTe.setChaveCTE(chaveDanfe);
	    	   ConsultaStatusCTe.setSenhaCertificado(SenhaCertif);
	    	   ConsultaStatusCTe.setCaminhoCertificado(CaminhoCert);
	    	   ConsultaStatusCTe.setSerieCTE(serieDanfe);
		       ConsultaStatusCTe.setPastaConfig(cPastaConf);
		       // ConsultaSituacao is static and reads the static fields filled by the setters on
		       // this instance, so the setter calls must come first.
		       contRetorno = ConsultaStatusCTe.ConsultaSituacao(null);
		       StatusServico = readXmlFromStringStatusCte(contRetorno);				 	
		       if ("107".equals(StatusServico)) {
		    	   ValidaChaveCTe ConsultaCTe = new ValidaChaveCTe();
		    	   ConsultaCTe.setChaveCTE(chaveDanfe);
		    	   ConsultaCTe.setSerieCTE(serieDanfe);
		    	   ConsultaCTe.setSenhaCertificado(SenhaCertif);
		    	   ConsultaCTe.setCaminhoCertificado(CaminhoCert);		    	   
		    	   ConsultaCTe.setPastaConfig(cPastaConf);    
		    	   // The per-key CTe query uses ConsultaSituacaoCTe, and its reply is parsed for
		    	   // retConsSitCTe.
		    	   contRetorno = ConsultaCTe.ConsultaSituacaoCTe(null);
			       SitCte = readXmlFromStringCTe(contRetorno);
		       }else {				
		    	   if(cUFExtenso.equals("31")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ MG");	};
		    	   if(cUFExtenso.equals("35")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ SP");	};
		    	   if(cUFExtenso.equals("43")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ RS");	};
		    	   if(cUFExtenso.equals("50")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ MS");	};
		    	   if(cUFExtenso.equals("51")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ MT");	};
		    	   if(cUFExtenso.equals("41")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ PR");	};	
		    	   // For CTe, these three codes go to the SVSP message, while the list below goes
		    	   // to SVRS.
		    	   if(cUFExtenso.equals("26") || cUFExtenso.equals("14") || cUFExtenso.equals("16")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)");	};	
		    	   if(cUFExtenso.equals("27") || cUFExtenso.equals("13") || cUFExtenso.equals("29") || cUFExtenso.equals("23") || cUFExtenso.equals("32") || cUFExtenso.equals("52") || cUFExtenso.equals("21") || cUFExtenso.equals("25") || cUFExtenso.equals("22") || cUFExtenso.equals("33") || cUFExtenso.equals("24") || cUFExtenso.equals("11") || cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17")) { Log.GeraLog("Erro##Serviço CTe Indisponível SEFAZ VIRTUAL RS (SVRS)");	};
		       }				
		}			
 		// Called on every path that reaches the end of main; an exception thrown out of main skips
 		// it.
 		Log.FinalizaLOG("");
	}
	/**
	 * Parses the NFe status reply with a namespace-aware parser after trimming it and encoding it
	 * as UTF-8. If several retConsStatServ elements exist, the last one's cStat wins. A null reply
	 * or bad XML is caught, logged and yields null.
	 */
	private static String readXmlFromStringStatus(String contRetorno) throws ParserConfigurationException, SAXException, IOException  
    {   String cStatus = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
              dbf.setNamespaceAware(true);            
        try { 
        	Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream (contRetorno.trim().getBytes("UTF8")));	   
	    	NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
	    	    for (int temp = 0; temp < nlConsulta.getLength(); temp++) {                
                    Node nNode = nlConsulta.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                       Element eElement = (Element) nNode;
                       cStatus = getTagValue("cStat",eElement);
                    } 
	    	    }	    	
          return cStatus;
        }catch (Exception e) {Log.GeraLog("Erro####" + e.toString()); return cStatus;}
    }	

	/**
	 * Opens the parameter file and returns the value of the tag that iTipo selects, taken from the
	 * first ttDadosXMLLoader element. For iTipo 1 to 9 the switch returns on that first element.
	 * Any other iTipo breaks the switch and the loop ends, returning null. Example: iTipo 7
	 * returns the text of arq-certif. Parse and file errors are logged and give null.
	 */
	public static String readXmlParam( File cArquivo , int iTipo) throws IOException  
    {
        try {
        	if (cArquivo.getName() != "null") {   
               DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
               DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
               Document doc = dBuilder.parse(cArquivo);
               // Merges adjacent text nodes, so getTagValue's first child carries the whole value.
               doc.getDocumentElement().normalize();
               
               NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");
               for (int temp = 0; temp < nList.getLength(); temp++) {
                   Node nNode = nList.item(temp);                  
                   if (nNode.getNodeType() == Node.ELEMENT_NODE) { 
                       Element eElement = (Element) nNode; 
                       switch(iTipo) { 
                       case 1: return getTagValue("serv-email",eElement);                       
                       case 2:return getTagValue("email-nfe",eElement);    
                       case 3: return getTagValue("senha-email",eElement);   
                       case 4: return getTagValue("pasta-xml",eElement);   
                       case 5: return getTagValue("tipo-certif",eElement);   
                       case 6: return getTagValue("senha-certif",eElement);   
                       case 7: return getTagValue("arq-certif",eElement);   
                       case 8: return getTagValue("pasta-erro",eElement);   
                       case 9: return getTagValue("pasta-conf",eElement);   
                       default:break;                                                   
                       }
                   }
               }
        	}           
            return null;        	
        } catch (Exception e) {
        	Log.GeraLog("Erro##"+e.toString());
        	return null;        	
        }
 
    }
	
	/**
	 * Returns the text of the first child node of the first descendant named sTag. Example: for
	 * <cStat>107</cStat> the result is "107". A missing tag or an empty element raises a
	 * NullPointerException, which is logged and yields null, so callers can get null either way.
	 */
	private static String getTagValue(String sTag, Element eElement) throws IOException {
        String cRetorno = null;
        try {
	    	NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();	 
	        Node nValue = nlList.item(0);	 
	        cRetorno = nValue.getNodeValue();	         
	        return cRetorno;
		} catch (Exception e) {
			Log.GeraLog("Erro##"+e.toString());
        	return cRetorno;   			
		}
        
    }
	
	/**
	 * Parses the per-key NFe reply. Coalescing joins CDATA into the text node, so getTagValue's
	 * first child holds the full xMotivo. The last retConsSitNFe element found sets both cStat and
	 * xMotivo.
	 */
	private static String readXmlFromString(String contRetorno) throws ParserConfigurationException, SAXException, IOException 
    { 
        String cStatus = null;
        String cMotivo = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();	    
	    dbf.setIgnoringComments(true);
	    dbf.setIgnoringElementContentWhitespace(true);
	    dbf.setCoalescing(true);
	    dbf.setExpandEntityReferences(true);
	 	DocumentBuilder db = dbf.newDocumentBuilder();
	    db.isValidating();
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
			Document strXML = db.parse(is);
        	NodeList nlConsulta = strXML.getElementsByTagName("retConsSitNFe");
	    	    for (int temp = 0; temp < nlConsulta.getLength(); temp++) {                
                    Node nNode = nlConsulta.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                       Element eElement = (Element) nNode;
    	               cStatus = getTagValue("cStat",eElement);
    	               cMotivo= getTagValue("xMotivo",eElement);	
                    } 
	    	    }
	         // A tag that is absent shows up as "null" in this line. Parse failures skip it and
	         // log an "Erro##" line instead.
	         Log.GeraLog("Retorno##"+chaveDanfe+"##"+cStatus+"##"+cMotivo);    	
	         return cStatus;
	        }catch (Exception e) {Log.GeraLog("Erro##"+e.toString()); return cStatus;}
		   
    }
	
	/**
	 * The CTe counterpart of readXmlFromString, using default factory settings. It matches
	 * retConsSitCTe elements and logs the same "Retorno" line format.
	 */
	private static String readXmlFromStringCTe(String contRetorno) throws ParserConfigurationException, SAXException, IOException  
    {   String cStatus = null;
        String cMotivo = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();	    
	    DocumentBuilder db = dbf.newDocumentBuilder();
	   
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
			Document strXML = db.parse(is);
        	NodeList nlConsulta = strXML.getElementsByTagName("retConsSitCTe");
	    	    for (int temp = 0; temp < nlConsulta.getLength(); temp++) {                
                    Node nNode = nlConsulta.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                       Element eElement = (Element) nNode;
    	               cStatus = getTagValue("cStat",eElement);
    	               cMotivo = getTagValue("xMotivo",eElement);	
                    } 
	    	    }
	         Log.GeraLog("Retorno##"+chaveDanfe+"##"+cStatus+"##"+cMotivo);    	
	         return cStatus;
	        }catch (Exception e) {Log.GeraLog("Erro##"+e.toString()); return cStatus;}
    }	
 	/**
 	 * Extracts the cStat of retConsStatServCte from the CTe status reply. Unlike the per-key
 	 * parsers it writes no "Retorno" line; only errors are logged.
 	 */
 	private static String readXmlFromStringStatusCte(String contRetorno) throws ParserConfigurationException, SAXException, IOException  
    {   String cStatus = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
			Document strXML = db.parse(is);
        	NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");
	    	    for (int temp = 0; temp < nlConsulta.getLength(); temp++) {                
                    Node nNode = nlConsulta.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                       Element eElement = (Element) nNode;
                       cStatus = getTagValue("cStat",eElement);
                    } 
	    	    }
	         return cStatus;
	        }catch (Exception e) {Log.GeraLog("Erro####" + e.toString()); return cStatus;}
    } 	
}
