/*
 * Builds the SPED opening and registry block as pipe-separated lines. It first reads one company
 * row from the database for 0000, 0001, 0005 and 0100. It then walks every note in the static
 * GerarSped.listNF to collect distinct participants, units and items for 0150, 0190 and 0200.
 * Every line goes through linha, which counts it, so the 0990 closing total depends on every line
 * being built that way. GerarSped's static period dates and note map must be filled before
 * getInfSalvas runs.
 */
package financeiro.sped.blocos;

import conexao.ConexaoBD;
import financeiro.sped.GerarSped;
import financeiro.sped.objeto.NotaFiscal;
import financeiro.sped.objeto.Participante;
import financeiro.sped.objeto.Produto;
import financeiro.sped.util.FuncaoSped;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import static financeiro.sped.GerarSped.sDtFinal;
import static financeiro.sped.GerarSped.sDtInicial;

/**
 * Bloco 0 - abertura e cadastros: 0000 e 0005 com os dados da empresa (tbl_dadosdaempresa), 0100
 * com o contador, e 0150, 0190 e 0200 com os participantes, unidades e itens das notas do periodo.
 */
public class Bloco0 extends JanelaBloco {

    /**
     * Count of lines built by linha since the last reset in getInfSalvas. It becomes the 0990
     * total.
     */
    private int countLinha;

    public Bloco0() {
        super("Bloco 0 - abertura e cadastros");
    }

    /**
     * Starts and ends with a pipe, and null fields become empty. For example, linha("0001", "0")
     * gives "|0001|0|\n". Each call adds one to countLinha.
     */
    private String linha(Object... campos) {
        StringBuilder s = new StringBuilder("|");
        for (Object campo : campos) {
            s.append(campo == null ? "" : campo).append('|');
        }
        countLinha++;
        return s.append('\n').toString();
    }

    /**
     * Keeps only the digits, so "12.345-678" becomes "12345678". Null becomes an empty string.
     */
    private static String digitos(String valor) {
        return valor == null ? "" : valor.replaceAll("\\D", "");
    }

    public String getInfSalvas() {
        // Reset so that a second generation on the same instance does not add to the previous
        // count.
        countLinha = 0;
        StringBuilder bloco = new StringBuilder();
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement("SELECT razaosocial, fantasia, cnpj, ie, endereco, numero, complemento, "
                        + "bairro, cidade, uf, cep, tel1, email, contador, cpf FROM tbl_dadosdaempresa LIMIT 1");
                ResultSet rs = ps.executeQuery()) {
            // Only the first company row is used. If the table is empty, the 0000 to 0100 lines
            // are left out, but the cadastral lines below are still built.
            if (rs.next()) {
                // Year of the start date minus 2006, padded to three digits. For start date
                // "01012024", substring(4) is "2024", which gives 18 and "018". A non-numeric year
                // throws and is wrapped by the catch below.
                String codVer = String.format("%03d", Integer.parseInt(sDtInicial.substring(4)) - 2006);
                String codMun = FuncaoSped.getCodMun(rs.getString("uf"), rs.getString("cidade"));
                bloco.append(linha("0000", codVer, "0", sDtInicial, sDtFinal, rs.getString("razaosocial"), digitos(rs.getString("cnpj")),
                        "", rs.getString("uf"), digitos(rs.getString("ie")), codMun, "", "", "A", "1"));
                bloco.append(linha("0001", "0"));
                bloco.append(linha("0005", rs.getString("fantasia"), digitos(rs.getString("cep")), rs.getString("endereco"),
                        rs.getString("numero"), rs.getString("complemento"), rs.getString("bairro"), digitos(rs.getString("tel1")),
                        "", rs.getString("email")));
                // The accountant line carries only the name and the CPF digits. Every other field
                // is left empty.
                bloco.append(linha("0100", rs.getString("contador"), digitos(rs.getString("cpf")), "", "", "", "", "", "", "", "",
                        "", "", ""));
            }
        } catch (Exception e) {
            // Any failure, whether in SQL, in parsing or in the municipality lookup, stops the
            // whole block with the cause attached.
            throw new IllegalStateException("Erro ao carregar os dados da empresa para o SPED: " + e.getMessage(), e);
        }
        // The linked maps keep first-seen order across the notes. putIfAbsent keeps the first
        // entry for each code and drops later duplicates.
        Map<String, Participante> participantes = new LinkedHashMap<>();
        Map<String, String> unidades = new LinkedHashMap<>();
        Map<String, Produto> itens = new LinkedHashMap<>();
        for (NotaFiscal nf : GerarSped.listNF.values()) {
            // A note is skipped here when it lacks either the participant or its code, so it
            // produces no 0150 line.
            if (nf.getPart() != null && nf.getCodPart() != null) {
                participantes.putIfAbsent(nf.getCodPart(), nf.getPart());
            }
            for (Produto prod : nf.getListProd()) {
                if (prod.getUnid() != null) {
                    // The unit is both key and value, so the map acts as an ordered set of
                    // distinct units.
                    unidades.putIfAbsent(prod.getUnid(), prod.getUnid());
                }
                if (prod.getCodItem() != null) {
                    itens.putIfAbsent(prod.getCodItem(), prod);
                }
            }
        }
        participantes.forEach((cod, part) -> {
            String doc = digitos(part.getCnpjCpf());
            // The document goes into the CNPJ field when it has 14 digits and into the CPF field
            // when it has 11. Any other length leaves both fields empty.
            bloco.append(linha("0150", cod, part.getNome(), "01058", doc.length() == 14 ? doc : "", doc.length() == 11 ? doc : "",
                    digitos(part.getIe()), part.getCodMun(), "", part.getEnd(), part.getNum(), part.getCompl(), part.getBairro()));
        });
        // Each distinct unit is written as both its code and its description.
        unidades.keySet().forEach(unid -> bloco.append(linha("0190", unid, unid)));
        itens.forEach((cod, prod) -> {
            String ncm = digitos(prod.getCodNcm());
            // The first two NCM digits fill a separate field, so NCM "84713012" gives "84". An NCM
            // shorter than two digits leaves that field empty.
            bloco.append(linha("0200", cod, prod.getNome(), prod.getCodBarra(), "", prod.getUnid(), "00", ncm, "",
                    ncm.length() >= 2 ? ncm.substring(0, 2) : "", "", "", digitos(prod.getCest())));
        });
        // The +1 counts the 0990 line itself, because linha adds to the count only after this
        // argument has been read. For example, four opening lines, two participants, one unit and
        // three items make 10, so 0990 gets 11.
        bloco.append(linha("0990", countLinha + 1));
        return registrar(bloco.toString());
    }
}
