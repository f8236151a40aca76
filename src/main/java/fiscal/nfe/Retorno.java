/*
 * Loads the issuing company's registration data and SAT settings from the database once, at
 * construction, and then interprets the pipe-delimited reply strings a SAT device returns. A
 * caller first hands a reply to setRetorno, which keeps the raw text and extracts the session
 * number and return code. The caller then calls the getRetorno method that matches the command
 * sent, which turns the code into a status text. For successful emission, test, log and status
 * replies, that method also splits the raw text into fields by position and stores them in
 * instance fields that later getters read, so those getters only hold values after the matching
 * method has run on the same instance. Database errors are printed to standard error and leave the
 * affected fields null.
 */
package fiscal.nfe;

import conexao.ConexaoBD;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance runs three queries in its constructor, so every new instance costs three database
 * reads before any reply can be interpreted.
 */
public class Retorno {

    /**
     * Session number taken from the first run of digits in the last reply passed to setRetorno;
     * getRetornoSessao returns it as text.
     */
    private String sessao;
    /**
     * Return code taken from the second run of digits, kept as a String so leading zeros, as in
     * 04000, survive the comparisons. Most interpretation methods call equals on it directly, so
     * setRetorno must have found a second number first; only getnRetorno and
     * RetornoEnviarDadosVenda test it for null.
     */
    private String nRetorno;
    /**
     * Raw reply text, kept so the interpretation methods can split it into pipe-separated fields
     * by position after the code is known.
     */
    private String mensagemRetorno;
//dados receita carga para sat on-line
    private String CNPJ;
    private String IM;
    private String IE;
//dados usados na emissao de sat on-line
    private String arquivoCFeBase64;
    private String timeStamp;
    private String numDocFiscal;
    private String chaveConsulta;
    private String valorTotalCfe;
    private String cpfcnpjValue;
    private String assQECODE;
//dados empresa
    private String razaosocial;
    private String fantasia;
    private String endereço;
    private String bairro;
    private String cidade;
    private String tel1;
    private String codigoAtivacao;
    private String signAC;
    /**
     * Final and assigned unconditionally at the end of the constructor, outside every try block,
     * so it is set even when the queries fail.
     */
    private final String CNPJAC;
// simples nacional ativo
    private boolean simplesNacional;

    public Retorno() {
        // One connection object serves all three queries in sequence; each codSQL call is followed
        // by reads of cx.rs, and the connection is closed only after the last one.
        ConexaoBD cx = new ConexaoBD();
        String sql = "select * from tbl_dadosdaempresa";
        cx.codSQL(sql);
        try {
            // Only the first row is read. If that row or a column is missing, the exception jumps
            // to the catch, and every field after the failing read keeps its default of null.
            cx.rs.next();
            fantasia = cx.rs.getString("fantasia");
            razaosocial = cx.rs.getString("razaosocial");
            CNPJ = cx.rs.getString("cnpj");
            IE = cx.rs.getString("ie");
            endereço = cx.rs.getString("endereco");
            bairro = cx.rs.getString("bairro");
            cidade = cx.rs.getString("cidade");
            tel1 = cx.rs.getString("tel1");
            // A null im column, or a value of one character or less, is stored as null.
            if (cx.rs.getString("im") != null && cx.rs.getString("im").length() > 1) {
                IM = cx.rs.getString("im");
            } else {
                IM = null;
            }
            // A tributacao of 0 gives true and any other value gives false. If an earlier read in
            // this block failed, the field stays at the boolean default of false.
            simplesNacional = cx.rs.getInt("tributacao") == 0;

        } catch (Exception e) {
            System.err.println(e);
        }
        sql = "select * from inf_versao where id_versao = 7";
        cx.codSQL(sql);
        try {
            // A missing row leaves codigoAtivacao null. Row 8 below supplies signAC the same way.
            if (cx.rs.next()) {
                codigoAtivacao = cx.rs.getString("informacao");
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        sql = "select * from inf_versao where id_versao = 8";
        cx.codSQL(sql);
        try {
            if (cx.rs.next()) {
                signAC = cx.rs.getString("informacao");
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        // The connection is closed before CNPJAC is assigned. Because the assignment sits outside
        // the try blocks, the final field gets its single required assignment on every path.
        cx.closeConexao();
        CNPJAC = "00000000000000";
    }

    public boolean isSimplesNacional() {
        return simplesNacional;
    }

    public String getTel1() {
        return tel1;
    }

    public String getEndereço() {
        return endereço;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public String getFantasia() {
        return fantasia;
    }

    public String getRazaosocial() {
        return razaosocial;
    }

    public int getSessao() {
        // Returns a new pseudo-random number on each call, in the range 0 to 999998 because
        // nextInt excludes its bound. It is independent of the sessao field, which
        // getRetornoSessao returns instead.
        return new Random().nextInt(999999);
    }

    public void setRetorno(String mensagemRetornada) {
        mensagemRetorno = mensagemRetornada;
        // Splits the reply by runs of digits, not by pipes. For a reply beginning
        // "123456|04000|...", the first find yields sessao = "123456" and the second yields
        // nRetorno = "04000".
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(mensagemRetornada);
        if (matcher.find()) {
            sessao = matcher.group();
        }
        // The second find resumes after the first match. If the reply holds fewer than two digit
        // runs, the unmatched field keeps whatever value an earlier setRetorno call left, and is
        // null on a new instance.
        if (matcher.find()) {
            nRetorno = matcher.group();
        }
    }

    public String getCNPJ() {
        return CNPJ;
    }

    public String getIM() {
        return IM;
    }

    public String getIE() {
        return IE;
    }

    public String getCNPJAC() {
        return CNPJAC;
    }

    public String getCodigoAtivacao() {
        return codigoAtivacao;
    }

    public String getSignAC() {
        return signAC;
    }

    public String getRetornoAtivacao() {
        // Maps activation codes of the 04xxx family to messages, checking them in order until one
        // matches. nRetorno must be non-null here, or equals throws NullPointerException.
        if (nRetorno.equals("04000")) {
            return nRetorno + " - SAT Ativado com Sucesso.";
        }
        if (nRetorno.equals("04001")) {
            return nRetorno + " - Erro na criação do certificado,\nprocesso de ativação foi interrompido.";
        }
        if (nRetorno.equals("04002")) {
            return nRetorno + " - SEFAZ não reconhece este SAT (CNPJ inválido)";
        }
        if (nRetorno.equals("04003")) {
            return nRetorno + " - SAT já está ativado ou depende de Vinculação do AC";
        }
        if (nRetorno.equals("04004")) {
            return nRetorno + " - Sat bloqueado por cessação de uso";
        }
        if (nRetorno.equals("04005")) {
            return nRetorno + " - Erro de comunicação com a SEFAZ (tente novamente)";
        }
        if (nRetorno.equals("04006")) {
            return nRetorno + " - CSR ICP-BRASIL criado com sucesso";
        }
        if (nRetorno.equals("04007")) {
            return nRetorno + " - Erro na Criação CSR ICP-BRASIL";
        }
        if (nRetorno.equals("04098")) {
            return nRetorno + " - SAT em processamento (tente novamente)";
        }
        if (nRetorno.equals("04099")) {
            return nRetorno + " - Erro desconhecido na ativação";
        }
        if (nRetorno.equals("04129")) {
            return nRetorno + " - Rejeição: Solicitações de emissão de certificado excedidas";
        }
        if (nRetorno.equals("04200")) {
            return nRetorno + " - Rejeição: Status do Equipamento SAT diferente do esperado";
        }
        if (nRetorno.equals("04219")) {
            return nRetorno + " - Rejeição: CNPJ não corresponde ao informado \nno processo de declaração de posse";
        }
        if (nRetorno.equals("04239")) {
            return nRetorno + " - Rejeição: Versao do aquivo XML não suportada";
        }
        if (nRetorno.equals("04241")) {
            return nRetorno + " - Rejeição: Diferença de transmissão e recebimento \nda mensagem superior a 5 minutos.";
        }
        if (nRetorno.equals("04250")) {
            return nRetorno + " - Rejeição: UF informada pelo SAT não é atendida pelo Web Service";
        }
        if (nRetorno.equals("04251")) {
            return nRetorno + " - Rejeição: Certificado enviado não confere com escolhido na declaração de posse";
        }
        if (nRetorno.equals("04255")) {
            return nRetorno + " - Rejeição: CSR enviado inválido";
        }

        // Codes absent from the list fall through to here; an unlisted 04500, for example, yields
        // "04500 Erro no AC", with no dash.
        return nRetorno + " Erro no AC";
    }

    public String getRetornoSessao() {
        return sessao;
    }

    public String getRetornoConsultarSat() {
        // Covers only three codes of the 08xxx family; anything else falls through to the same
        // "Erro no AC" suffix as getRetornoAtivacao.
        if (nRetorno.equals("08000")) {
            return nRetorno + " - SAT em operação";
        }
        if (nRetorno.equals("08098")) {
            return nRetorno + " - SAT em processamento (tente novamente)";
        }
        if (nRetorno.equals("08099")) {
            return nRetorno + " - Erro desconhecido";
        }

        return nRetorno + " Erro no AC";
    }

    public String getRetornoAssociaAssinatura() {
        // Handles the same 13xxx codes as getRetornoVinculacao, but with different wording. Only
        // this method knows 13005 and 13007, and its 13004 text differs.
        if (nRetorno.equals("13000")) {
            return nRetorno + " - Assinatura do AC Registrada com sucesso.";
        }
        if (nRetorno.equals("13001")) {
            return nRetorno + " - Código ativação inválido.";
        }
        if (nRetorno.equals("13002")) {
            return nRetorno + " - Erro de comunicação com a SEFAZ.";
        }
        if (nRetorno.equals("13003")) {
            return nRetorno + " - Assinatura fora do padrão especificado.";
        }
        if (nRetorno.equals("13004")) {
            return nRetorno + " - Erro de validação do conteudo.";
        }
        if (nRetorno.equals("13005")) {
            return nRetorno + " - Assinatura não reconhecida pela SEFAZ.";
        }
        if (nRetorno.equals("13007")) {
            return nRetorno + " - CNPJ do contribuinte diferente daquele constante da parametrização de uso.";
        }
        if (nRetorno.equals("13098")) {
            return nRetorno + " - SAT em processamento (tente novamente)";
        }
        if (nRetorno.equals("13099")) {
            return nRetorno + " - Erro desconhecido";
        }
        // This fallback joins the code and text with "- " and no leading space, unlike the " - "
        // used in later methods.
        return nRetorno + "- Erro no AC";
    }

    public String getRetornoTesteFimAFim() {
        if (nRetorno.equals("09000")) {
            // group() returns the whole match, one maximal run of non-pipe characters. An empty
            // field between two adjacent pipes therefore produces no match at all, so later fields
            // would shift position.
            Pattern pattern = Pattern.compile("([^|])+");
            // Each replace pass fills only non-overlapping "||" pairs. "a|||b" becomes "a|X||b"
            // after one pass and "a|X|X|b" after the second, so longer runs of empty fields need
            // repeated passes to keep field positions fixed. Every empty field becomes the literal
            // X.
            Matcher matcher = pattern.matcher(mensagemRetorno.replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|"));
            // pula os campos iniciais do retorno
            matcher.find();
            // The results of these finds are ignored; together with the line above they discard
            // the first five fields, so the next match is the sixth field.
            matcher.find();
            matcher.find();
            matcher.find();
            matcher.find();
            // Each later field is stored only if a match exists; a shorter reply leaves that field
            // with its value from an earlier call.
            if (matcher.find()) {
                arquivoCFeBase64 = matcher.group();
            }
            if (matcher.find()) {
                timeStamp = matcher.group();
            }
            if (matcher.find()) {
                numDocFiscal = matcher.group();
            }
            if (matcher.find()) {
                chaveConsulta = matcher.group();
            }
            // On success the text carries no return code, unlike the error branches and
            // getRetornoFimAFim.
            return "Emitido com sucesso.";
        }
        if (nRetorno.equals("09001")) {
            return nRetorno + " - Código ativação inválido.";
        }
        if (nRetorno.equals("09002")) {
            return nRetorno + " - SAT ainda não ativado.";

        }
        if (nRetorno.equals("09098")) {
            return nRetorno + " - SAT em processamento (tente novamente).";

        }
        if (nRetorno.equals("09099")) {
            return nRetorno + " - Erro desconhecido.";
        }
        // Unlisted codes get "- Erro no AC" appended directly after the code.
        return nRetorno + "- Erro no AC";
    }

    public String getnRetorno() {
        // Gives callers an empty string instead of null, so they can compare the code without a
        // null check.
        if (nRetorno == null) {
            return "";
        } else {
            return nRetorno;
        }
    }

    /**
     * Maps software-update codes of the 14xxx family; like the other tables, it assumes nRetorno
     * is non-null.
     */
    public String getRetornoAtualizarSoftSAT() {
        if (nRetorno.equals("14000")) {
            return nRetorno + " - SAT atualizado com sucesso.";

        }
        if (nRetorno.equals("14001")) {
            return nRetorno + " - Código de ativação inválido.";

        }
        if (nRetorno.equals("14002")) {
            return nRetorno + " - Atualização em andamento";

        }
        if (nRetorno.equals("14003")) {
            return nRetorno + " - Erro na atualização do SAT";

        }
        if (nRetorno.equals("14004")) {
            return nRetorno + " - Arquivo de atualização inválido";

        }
        if (nRetorno.equals("14098")) {
            return nRetorno + " - SAT em processamento (tente novamente)";

        }
        if (nRetorno.equals("14099")) {
            return nRetorno + " - Erro desconhecido";

        }
        return nRetorno + " - Erro no AC";
    }

    /**
     * A shorter activation table than getRetornoAtivacao, covering only the codes through 04099
     * with different wording. The rejection codes from 04129 on fall to the fallback here.
     */
    public String getRetornoAtivacaoSAT() {
        if (nRetorno.equals("04000")) {
            return nRetorno + " - SAT Ativado com Sucesso.";
        }
        if (nRetorno.equals("04001")) {
            return nRetorno + " - Erro na criação do certificado.";
        }
        if (nRetorno.equals("04002")) {
            return nRetorno + " - SEFAZ não reconhece este SAT (CNPJ inválido)";
        }
        if (nRetorno.equals("04003")) {
            return nRetorno + " - SAT já ativado ";
        }
        if (nRetorno.equals("04004")) {
            return nRetorno + " - SAT com uso cessado";
        }
        if (nRetorno.equals("04005")) {
            return nRetorno + " - Erro de comunicação com a SEFAZ ";
        }
        if (nRetorno.equals("04006")) {
            return nRetorno + " - CSR ICP-BRASIL criado com sucesso";
        }
        if (nRetorno.equals("04007")) {
            return nRetorno + " - Erro na criação do CSR ICP-BRASIL";
        }
        if (nRetorno.equals("04098")) {
            return nRetorno + " - SAT em processamento. Tente novamente.";
        }
        if (nRetorno.equals("04099")) {
            return nRetorno + " - Erro desconhecido na ativação";
        }
        return nRetorno + " - Erro no AC";
    }

    /**
     * Maps 13xxx signature-binding codes. Its 13004 text describes a mismatch between the signed
     * signAC content and the CNPJvalue field, and it has no 13005 or 13007 entries.
     */
    public String getRetornoVinculacao() {
        if (nRetorno.equals("13000")) {
            return nRetorno + " - Assinatura do AC Registrada.";
        }
        if (nRetorno.equals("13001")) {
            return nRetorno + " - Código de ativação inválido.";
        }
        if (nRetorno.equals("13002")) {
            return nRetorno + " - Erro de comunicação com a SEFAZ";
        }
        if (nRetorno.equals("13003")) {
            return nRetorno + " - Assinatura fora do padrão informado";
        }
        if (nRetorno.equals("13004")) {
            return nRetorno + " - CNPJ da Software House\n+ CNPJ do emitente\nassinado no campo\n“signAC” difere do\ninformado no campo\n“CNPJvalue”";
        }
        if (nRetorno.equals("13098")) {
            return nRetorno + " - SAT em processamento. Tente novamente";
        }
        if (nRetorno.equals("13099")) {
            return nRetorno + " - Erro desconhecido";
        }
        return nRetorno + " - Erro no AC";
    }

    /**
     * Status text only: unlike getRetornoTesteFimAFim, a 09000 reply here sets no parsed fields.
     */
    public String getRetornoFimAFim() {
        if (nRetorno.equals("09000")) {
            return nRetorno + " - Emitido com sucesso.";
        }
        if (nRetorno.equals("09001")) {
            return nRetorno + " - Código de ativação inválido.";
        }
        if (nRetorno.equals("09002")) {
            return nRetorno + " - SAT ainda não ativado.";
        }
        if (nRetorno.equals("09098")) {
            return nRetorno + " - SAT em processamento. Tente novamente";
        }
        if (nRetorno.equals("09099")) {
            return nRetorno + " - Erro desconhecido";
        }
        return nRetorno + " - Erro no AC";
    }

    public String getRetornoExtrairLog() {
        if (nRetorno.equals("15000")) {
            Pattern pattern = Pattern.compile("([^|])+");
            // Only two replace passes run here, so a run of more than three consecutive empty
            // fields can still leave a "||" and shift later positions.
            Matcher matcher = pattern.matcher(mensagemRetorno.replace("||", "|X|").replace("||", "|X|"));
            // pula os campos iniciais do retorno
            matcher.find();
            matcher.find();
            matcher.find();
            matcher.find();
            matcher.find();
            if (matcher.find()) {
                arquivoCFeBase64 = matcher.group();
            }
            return nRetorno + " - Transferência completa.";

        }
        if (nRetorno.equals("15001")) {
            return nRetorno + " - Código de ativação inválido.";

        }
        if (nRetorno.equals("15002")) {
            return nRetorno + " - Transferência em andamento";

        }
        if (nRetorno.equals("15098")) {
            return nRetorno + " - SAT em processamento. Tente novamente";

        }
        if (nRetorno.equals("15099")) {
            return nRetorno + " - Erro desconhecido";

        }
        return nRetorno + " - Erro no AC";
    }

    public String getRetornoConsStatusOp() {
        String retorno;
        // Everything sits inside one try, so any exception thrown during parsing replaces the
        // whole report with "Erro no AC".
        try {
            if (nRetorno.equals("10000")) {

                Pattern pattern = Pattern.compile("([^|])+");
                Matcher matcher = pattern.matcher(mensagemRetorno.replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|"));
                // The first field is reported as the session number. If this find fails, group()
                // throws IllegalStateException, which is caught below.
                matcher.find();
                retorno = "Número da sessão atual: " + (matcher.group()) + "\n";
                // Four more finds move to the fifth field, the SEFAZ message. It is shown only
                // when it is not the X placeholder, which means the field was empty.
                matcher.find();
                matcher.find();
                matcher.find();
                matcher.find();
                if (!matcher.group().equalsIgnoreCase("X")) {
                    retorno += "Mensagem SEFAZ: \"" + (matcher.group()) + "\"\n";
                }
                // From here on, each find moves forward by one field and appends it under a fixed
                // label. Fields missing from the end of a short reply are simply left out of the
                // report.
                if (matcher.find()) {
                    retorno += "Número de Serie: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nTipo LAN: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nLAN IP: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nLAN MAC: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nLAN MASK: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nLAN GW: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nLAN DNS1: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nLAN DNS2: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nSTATUS LAN: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nNivel Bateria: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nMemória de trabalho total: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nMemória de trabalho usada: " + (matcher.group());
                }
                if (matcher.find()) {
                    String variavel = matcher.group();
                    // The value is read as a timestamp: characters 0–3 are the year, 4–5 the
                    // month, 6–7 the day, 8–9 the hour and 10–11 the minute, giving "dd/MM/yyyy
                    // HH:mm" with anything past position 12 dropped. There is no length check, so
                    // a value shorter than 12 characters throws StringIndexOutOfBoundsException
                    // and the catch returns "Erro no AC".
                    variavel = variavel.substring(6, 8) + "/" + variavel.substring(4, 6) + "/" + variavel.substring(0, 4) + " " + variavel.substring(8, 10) + ":" + variavel.substring(10, 12);
                    retorno += "\nData hora: " + (variavel);
                }
                if (matcher.find()) {
                    retorno += "\nVerão Software básico: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nVersão Layout: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nUltimo CF-e-SAT Emitido: " + (matcher.group());
                }
                if (matcher.find()) {
                    retorno += "\nPrimeiro CF-e-SAT amazenado na memória: " + (matcher.group());
                }
                if (matcher.find()) {
                    String variavel = matcher.group();
                    // Values shorter than 12 characters, including the one-character X
                    // placeholder, are shown unchanged instead of being reformatted.
                    variavel = variavel.length() < 12 ? variavel : variavel.substring(6, 8) + "/" + variavel.substring(4, 6) + "/" + variavel.substring(0, 4) + " " + variavel.substring(8, 10) + ":" + variavel.substring(10, 12);
                    retorno += "\nUltimo CF-e-SAT amazenado na memória: " + (variavel);
                }
                if (matcher.find()) {
                    String variavel = matcher.group();
                    variavel = variavel.length() < 12 ? variavel : variavel.substring(6, 8) + "/" + variavel.substring(4, 6) + "/" + variavel.substring(0, 4) + " " + variavel.substring(8, 10) + ":" + variavel.substring(10, 12);
                    retorno += "\nData e hora da última transmissao para SEFAZ: " + (variavel);
                }
                if (matcher.find()) {
                    String variavel = matcher.group();
                    // Only eight characters are needed here: the year, month and day are
                    // rearranged to dd/MM/yyyy, and anything after them is dropped.
                    variavel = variavel.length() < 8 ? variavel : variavel.substring(6, 8) + "/" + variavel.substring(4, 6) + "/" + variavel.substring(0, 4);
                    retorno += "\nData e hora da última comunicação com a SEFAZ: " + (variavel);
                }
                if (matcher.find()) {
                    String variavel = matcher.group();
                    variavel = variavel.length() < 8 ? variavel : variavel.substring(6, 8) + "/" + variavel.substring(4, 6) + "/" + variavel.substring(0, 4);
                    retorno += "\nCertificado instalado: " + (variavel);
                }
                if (matcher.find()) {
                    retorno += "\nVencimento do certificado: " + (matcher.group());
                }
                if (matcher.find()) {
                    // The operating state is a single digit from 0 to 4, each with its own label;
                    // any other value adds no line to the report.
                    if (matcher.group().equals("0")) {
                        retorno += "\nEstado de Operação: DESBLOQUEADO";
                    }
                    if (matcher.group().equals("1")) {
                        retorno += "\nEstado de Operação: BLOQUEIO SEFAZ";
                    }
                    if (matcher.group().equals("2")) {
                        retorno += "\nEstado de Operação: BLOQUEIO CONTRIBUINTE";
                    }
                    if (matcher.group().equals("3")) {
                        retorno += "\nEstado de Operação: BLOQUEIO AUTÔNOMO";
                    }
                    if (matcher.group().equals("4")) {
                        retorno += "\nEstado de Operação: BLOQUEIO PARA DESATIVAÇÃO";
                    }
                }
                return retorno;

            }
            if (nRetorno.equals("10001")) {
                return nRetorno + " - Código de ativação inválido.";

            }
            if (nRetorno.equals("10098")) {
                return nRetorno + " - SAT em processamento (tente novamente).";

            }
            if (nRetorno.equals("10099")) {
                return nRetorno + " - Erro desconhecido";

            }
            // Unlike the other methods, this fallback omits the return code itself.
            return "Erro no AC";
        } catch (Exception e) {
            // Any parsing exception is printed, and a generic text is returned instead of a
            // partial report.
            System.err.println(e);
            return "Erro no AC";
        }

    }

    public String getArquivoCFeBase64() {
        return arquivoCFeBase64;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getNumDocFiscal() {
        return numDocFiscal;
    }

    public String getChaveConsulta() {
        return chaveConsulta;
    }

    public String RetornoEnviarDadosVenda() {
        // A null code means setRetorno never found a second number, so no device reply was
        // interpreted; this is the only table that handles that case explicitly.
        if (nRetorno == null) {
            return "SEM COMUNICAÇÃO COM SAT";
        }
        // Both success codes share one field layout and are parsed the same way.
        if (nRetorno.equals("06000") || nRetorno.equals("07000")) {
            Pattern pattern = Pattern.compile("([^|])+");
            Matcher matcher = pattern.matcher(mensagemRetorno.replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|").replace("||", "|X|"));
            // pula os campos iniciais do retorno
            matcher.find();
            // Together with the line above, six finds discard the first six fields, one more than
            // the test and log replies skip, so the seventh field is the base64 document.
            matcher.find();
            matcher.find();
            matcher.find();
            matcher.find();
            matcher.find();
            if (matcher.find()) {
                arquivoCFeBase64 = matcher.group();
            }
            if (matcher.find()) {
                timeStamp = matcher.group();
            }
            if (matcher.find()) {
                chaveConsulta = matcher.group();
            }
            if (matcher.find()) {
                valorTotalCfe = matcher.group();
            }
            if (matcher.find()) {
                cpfcnpjValue = matcher.group();
            }
            if (matcher.find()) {
                assQECODE = matcher.group();
            }
            // Fields missing from a short reply keep their values from a previous call on this
            // instance, so the getters can mix data from two sales.
            return "Emitido com sucesso.";

        }
        if (nRetorno.equals("06001")) {
            return nRetorno + " - Código ativação inválido.";

        }
        if (nRetorno.equals("06002")) {
            return nRetorno + " - SAT ainda não ativado.";

        }
        if (nRetorno.equals("06003")) {
            return nRetorno + " - SAT não vinculado ao AC.";

        }
        if (nRetorno.equals("06004")) {
            return nRetorno + " - Vinculação do AC não confere.";

        }
        if (nRetorno.equals("06005")) {
            return nRetorno + " - Tamanho do CF-e SAT superior a 1.500KB.";

        }
        if (nRetorno.equals("06006")) {
            return nRetorno + " - SAT bloqueado pelo contribuinte.";

        }
        if (nRetorno.equals("06007")) {
            return nRetorno + " - SAT bloqueado pela SEFAZ.";

        }
        if (nRetorno.equals("06008")) {
            return nRetorno + " - SAT bloqueado por falta de comunicação.";

        }
        if (nRetorno.equals("06009")) {
            return nRetorno + " - SAT bloqueado, código de ativação incorreto.";
        }

        if (nRetorno.equals("06010")) {
            return nRetorno + " - Erro de validação do conteúdo.";

        }
        if (nRetorno.equals("06098")) {
            return nRetorno + " - SAT em processamento(tente novamente).";

        }
        if (nRetorno.equals("06099")) {
            return nRetorno + " - Erro desconhecido na emissão.";

        }
        return nRetorno + " - Erro no AC";
    }

    public String getValorTotalCfe() {
        return valorTotalCfe;
    }

    public String getCpfcnpjValue() {
        // Maps the X placeholder inserted for empty fields back to an empty string. The field must
        // have been set by a successful RetornoEnviarDadosVenda, or equals throws
        // NullPointerException.
        if (cpfcnpjValue.equals("X")) {
            return "";
        } else {
            return cpfcnpjValue;
        }
    }

    public String getAssQECODE() {
        return assQECODE;
    }
}
