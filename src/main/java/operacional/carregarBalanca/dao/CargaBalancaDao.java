/*
 * Reads and saves the scale-load settings kept as rows 300, 301, 302, 310 and 311 of inf_versao,
 * and exports products from tbl_produto with a numeric manufacturer code of at most six digits and
 * estatistica = 1 into fixed-width text files. Each export takes three inclusive code ranges; a
 * product joins the first range that holds its code and is skipped if none does.
 * gerarArquivoItensMgv also writes side files for extra text, images, nutrition and departments
 * next to the main file, then deletes any that stay empty. Each public method opens its own
 * ConexaoBD, and every query on that connection replaces the single shared cx.rs, so a query must
 * finish being read before the next one runs.
 */
package operacional.carregarBalanca.dao;

import cadastro.cadastroProduto.informacaoNutricional.model.InformacaoNutricionalModel;
import cadastro.cadastroProduto.informacaoNutricional.service.InformacaoNutricionalService;

import conexao.ConexaoBD;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import operacional.carregarBalanca.model.CargaBalancaConfig;

/**
 * Holds no instance state: the only fields are static constants, and the line builders are static,
 * so one instance can serve any number of calls in turn.
 */
public class CargaBalancaDao {

    /**
     * Default export path, used both as the value inserted for a missing row 310 and as the
     * default destination set by aplicarPadraoQuandoAusente.
     */
    private static final String DESTINO_PADRAO_TOLEDO = "C:\\Arquivos de programas\\TOLEDO\\MGV5\\TXITENS.TXT";

    /**
     * Shared service instance used only by linhaRdc429Mgv to compute its three high-content flags.
     */
    private static final InformacaoNutricionalService SERVICO_NUTRICIONAL = new InformacaoNutricionalService();

    /**
     * Queries each settings row in a fixed order and copies its columns into a new config. A
     * missing row gets the defaults from aplicarPadraoQuandoAusente and is inserted at once, so
     * later calls and salvarConfiguracoes find all five rows.
     */
    public CargaBalancaConfig carregarConfiguracoes() throws Exception {
        CargaBalancaConfig cfg = new CargaBalancaConfig();

        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQL("select * from inf_versao where id_versao = 300");
            if (cx.rs.next()) {
                cfg.setVersao300(cx.rs.getInt("versao"));
                cfg.setInfo300(cx.rs.getInt("informacao"));
                cfg.setObs300(cx.rs.getString("obs"));
            } else {
                // The defaults set here for row 300 (1, 9999, "Geral") match the values inserted
                // on the next line, so the returned config and the stored row agree.
                aplicarPadraoQuandoAusente(cfg, 300);
                cx.codSQL("insert into inf_versao (id_versao,versao,informacao, obs) values (300,1,'9999','Geral')");
            }

            cx.codSQL("select * from inf_versao where id_versao = 301");
            if (cx.rs.next()) {
                cfg.setVersao301(cx.rs.getInt("versao"));
                cfg.setInfo301(cx.rs.getInt("informacao"));
                cfg.setObs301(cx.rs.getString("obs"));
            } else {
                aplicarPadraoQuandoAusente(cfg, 301);
                // Only the id is inserted here, so the stored versao, informacao and obs come from
                // the table's own column defaults, while the returned config holds 0, 0 and "".
                cx.codSQL("insert into inf_versao (id_versao) values (301)");
            }

            cx.codSQL("select * from inf_versao where id_versao = 302");
            if (cx.rs.next()) {
                cfg.setVersao302(cx.rs.getInt("versao"));
                cfg.setInfo302(cx.rs.getInt("informacao"));
                cfg.setObs302(cx.rs.getString("obs"));
            } else {
                aplicarPadraoQuandoAusente(cfg, 302);
                cx.codSQL("insert into inf_versao (id_versao) values (302)");
            }

            cx.codSQL("select * from inf_versao where id_versao = 310");
            if (cx.rs.next()) {
                cfg.setVersao310(cx.rs.getInt("versao"));
                cfg.setDestino310(cx.rs.getString("informacao"));
            } else {
                aplicarPadraoQuandoAusente(cfg, 310);
                // The default path is written into the SQL literal as it stands; it holds
                // backslashes but no single quote.
                cx.codSQL("insert into inf_versao (id_versao,versao, informacao) values (310,0,'" + DESTINO_PADRAO_TOLEDO + "')");
            }

            cx.codSQL("select * from inf_versao where id_versao = 311");
            if (cx.rs.next()) {
                cfg.setVersao311(cx.rs.getInt("versao"));
                cfg.setDestino311(cx.rs.getString("informacao"));
            } else {
                aplicarPadraoQuandoAusente(cfg, 311);
                cx.codSQL("insert into inf_versao (id_versao,versao, informacao) values (311,0,'')");
            }
        }

        return cfg;
    }

    /**
     * Runs plain updates for the five rows, so a row that does not exist yet is left unchanged;
     * calling carregarConfiguracoes first makes sure all five exist. The int info values are
     * stored inside quotes, as text, and obs and destination strings go through sqlTexto.
     */
    public void salvarConfiguracoes(int versao300, int info300,
            int versao301, int info301,
            int versao302, int info302,
            String obs1, String obs2, String obs3,
            String destinoA, int versaoA,
            String destinoB, int versaoB) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            // If obs1 is null, sqlTexto returns null and string concatenation writes the text null
            // between the quotes.
            cx.codSQL("update inf_versao set versao = " + versao300 + ",informacao = '" + info300 + "', obs = '" + sqlTexto(obs1) + "' where id_versao = 300");
            cx.codSQL("update inf_versao set versao = " + versao301 + ",informacao = '" + info301 + "', obs = '" + sqlTexto(obs2) + "' where id_versao = 301");
            cx.codSQL("update inf_versao set versao = " + versao302 + ",informacao = '" + info302 + "', obs = '" + sqlTexto(obs3) + "' where id_versao = 302");
            cx.codSQL("update inf_versao set versao = " + versaoA + ",informacao = '" + sqlTexto(destinoA) + "' where id_versao = 310");
            cx.codSQL("update inf_versao set versao = " + versaoB + ",informacao = '" + sqlTexto(destinoB) + "' where id_versao = 311");
        }
    }

    // Duplica aspas simples para uso seguro dentro de literal SQL
    private static String sqlTexto(String valor) {
        // Example: O'Brien becomes O''Brien, which the database reads back as O'Brien inside the
        // quoted literal.
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Writes one 60-character line per product in the three ranges: a 4-character range prefix, a
     * 1-character unit flag, the 6-digit code, a 6-digit price, "000" and a 40-character
     * description. The destination file is overwritten, so a product outside every range leaves no
     * trace.
     */
    public void gerarArquivoToledo(String destino, int faixa1Inicio, int faixa1Fim, int faixa2Inicio, int faixa2Fim, int faixa3Inicio, int faixa3Fim) throws Exception {
        validarDestino(destino);

        try (ConexaoBD cx = new ConexaoBD()) {
            // distinct on the integer code keeps one row per code, and the order by puts codes in
            // ascending order. The filters keep only codes made of digits with at most six
            // characters, so the code always fits the six-digit field.
            cx.codSQL("select distinct on ((cast(cast(codigofabricante as text) as integer)))(cast(cast(codigofabricante as text) as integer)),preco,id_produto, grupoproduto, ucom from tbl_produto where char_length(codigofabricante)<7 and codigofabricante ~ '^[0-9]+$' and estatistica = 1 order by codigofabricante");
            try (PrintWriter writer = new PrintWriter(new FileWriter(destino, false))) {
                while (cx.rs.next()) {
                    int codFabricante = cx.rs.getInt("codigofabricante");
                    // Left-pads with zeros, for example code 42 becomes 000042.
                    String codigoFabricante = String.format("%06d", codFabricante);
                    // The price text loses its decimal point and keeps its last six characters,
                    // for example 12.50 becomes 1250, then 0000001250, then 001250. The result
                    // depends on how many decimals the database returns for the price.
                    String preco = ("000000" + cx.rs.getString("preco").replace(".", ""));
                    preco = preco.substring(preco.length() - 6);
                    // Padding with 40 spaces before cutting makes every description exactly 40
                    // characters: longer text is cut, shorter text is filled with spaces.
                    String grupoProduto = (cx.rs.getString("grupoproduto") + "                                        ").substring(0, 40);
                    // Only the exact uppercase text UN gives 1; any other unit, including
                    // lowercase un, gives 0.
                    String kg = (cx.rs.getString("ucom").equals("UN")) ? "1" : "0";

                    // The ranges are checked in order and continue skips the rest, so a code that
                    // lies in overlapping ranges is written only for the first one.
                    if (codFabricante >= faixa1Inicio && codFabricante <= faixa1Fim) {
                        writer.println("0101"+kg + codigoFabricante + preco+"000" + grupoProduto);
                        continue;
                    }

                    if (codFabricante >= faixa2Inicio && codFabricante <= faixa2Fim) {
                        writer.println("0201"+kg + codigoFabricante + preco+"000" + grupoProduto);
                        continue;
                    }

                    if (codFabricante >= faixa3Inicio && codFabricante <= faixa3Fim) {
                        // The third range always writes 0 in the unit position because its prefix
                        // already ends in 0, so the unit flag is not used here.
                        writer.println("03010"+ codigoFabricante + preco+"000" +grupoProduto);
                    }
                }
            }
        }
    }

    /**
     * Builds the main items file plus TXINFO.TXT, IMG.DAT, INFNUTRI.TXT and DEPTO.TXT in the same
     * folder. obs1, obs2 and obs3 name departments 1, 2 and 3, and a blank name falls back to the
     * default from nomeDepartamento. The schema checks come first because they reuse cx.rs, and
     * the products query must be the last one run before the loop reads it.
     */
    public void gerarArquivoItensMgv(String destino, int faixa1Inicio, int faixa1Fim, int faixa2Inicio, int faixa2Fim, int faixa3Inicio, int faixa3Fim, String obs1, String obs2, String obs3) throws Exception {
        validarDestino(destino);

        try (ConexaoBD cx = new ConexaoBD()) {
            // Each optional column is checked before the query is built, so sqlItensMgv can put a
            // constant in place of a column the database lacks and the query still runs.
            boolean temCodigoBarra = colunaExiste(cx, "tbl_produto", "codigobarra");
            boolean temValidade = colunaExiste(cx, "tbl_produto", "validade");
            boolean temCaracteristica = colunaExiste(cx, "tbl_produto", "caracteristicaproduto");
            boolean temImagemByte = colunaExiste(cx, "tbl_produto", "imagembyte");
            // Nutrition data is joined only when both the table and the linking column exist; if
            // either is missing, every row reports no nutrition data.
            boolean temInfNutricional = tabelaExiste(cx, "tbl_produto_inf_nutricional") && colunaExiste(cx, "tbl_produto", "id_inf_nutricional");

            // Any failure of the products query is rethrown with a message naming this export,
            // keeping the original exception as its cause.
            try {
                cx.codSQLExepion(sqlItensMgv(
                        temCodigoBarra,
                        temValidade,
                        temCaracteristica,
                        temImagemByte,
                        temInfNutricional
                ));
            } catch (Exception e) {
                throw new Exception("Erro ao consultar produtos para ITENSMGV: " + e.getMessage(), e);
            }

            // All four side files sit in the destination's parent folder, which validarDestino has
            // already confirmed exists.
            File arquivoInfoExtra = arquivoTxInfo(destino);
            File arquivoImagem = arquivoImagemMgv(destino);
            File arquivoInfNutri = arquivoInfNutriMgv(destino);
            File arquivoDepartamento = arquivoDepartamentoMgv(destino);
            // Removes any old nutrition file before the writers below create it again.
            Files.deleteIfExists(arquivoInfNutri.toPath());

            // All five writers open in truncate mode, so stale lines from an earlier run are
            // replaced even for products that now have no extra data. try-with-resources closes
            // every writer before the empty-file cleanup below checks file lengths.
            try (PrintWriter writer = new PrintWriter(new FileWriter(destino, false));
                    PrintWriter writerInfoExtra = new PrintWriter(new FileWriter(arquivoInfoExtra, false));
                    PrintWriter writerImagem = new PrintWriter(new FileWriter(arquivoImagem, false));
                    PrintWriter writerInfNutri = new PrintWriter(new FileWriter(arquivoInfNutri, false));
                    PrintWriter writerDepartamento = new PrintWriter(new FileWriter(arquivoDepartamento, false))) {
                // Insertion order is kept, so DEPTO.TXT lists departments in the order their first
                // product appears, which follows ascending product codes.
                Map<Integer, String> departamentos = new LinkedHashMap<>();
                while (cx.rs.next()) {
                    // The code comes from the query alias codigo_balanca, the manufacturer code
                    // cast to integer.
                    int codFabricante = cx.rs.getInt("codigo_balanca");
                    DepartamentoMgv departamento = departamentoMgv(
                            codFabricante,
                            faixa1Inicio,
                            faixa1Fim,
                            faixa2Inicio,
                            faixa2Fim,
                            faixa3Inicio,
                            faixa3Fim,
                            obs1,
                            obs2,
                            obs3);

                    // A product outside all three ranges is skipped and adds no department, image,
                    // extra text or nutrition line.
                    if (departamento == null) {
                        continue;
                    }

                    // putIfAbsent keeps one entry per department; every product in a range gets
                    // the same name, so the first one seen stands.
                    departamentos.putIfAbsent(departamento.codigo, departamento.nome);
                    String caracteristica = cx.rs.getString("caracteristicaproduto");
                    // Must be called while cx.rs is on the current row, because it reads the
                    // nutrition columns of that row.
                    InformacaoNutricionalModel infNutricional = informacaoNutricionalMgv(cx);
                    byte[] imagemByte = cx.rs.getBytes("imagembyte");
                    writer.println(linhaItensMgv(
                            codFabricante,
                            cx.rs.getBigDecimal("preco"),
                            cx.rs.getString("grupoproduto"),
                            cx.rs.getString("ucom"),
                            departamento.codigo,
                            departamento.nome,
                            cx.rs.getInt("validade"),
                            caracteristica,
                            imagemByte,
                            infNutricional,
                            cx.rs.getString("codigobarra")));

                    // The side-file checks use the same rules as the codes written into the main
                    // line, so a product line points to a side record only when that record is
                    // written.
                    if (temInformacaoExtraMgv(caracteristica)) {
                        writerInfoExtra.println(linhaInformacaoExtraMgv(codFabricante, caracteristica));
                    }

                    if (temImagemMgv(codFabricante, imagemByte)) {
                        writerImagem.println(linhaImagemMgv(codFabricante, cx.rs.getString("grupoproduto"), imagemByte));
                    }

                    if (infNutricional != null) {
                        writerInfNutri.println(linhaInformacaoNutricionalMgv(codFabricante, infNutricional));
                    }
                }

                // Written after the loop because the set of used departments is known only once
                // every product has been read.
                for (Map.Entry<Integer, String> departamento : departamentos.entrySet()) {
                    writerDepartamento.println(linhaDepartamentoMgv(departamento.getKey(), departamento.getValue()));
                }
            }

            // The side files are removed only when nothing was written to them; the main file is
            // kept even when it is empty.
            removerArquivoVazio(arquivoInfoExtra);
            removerArquivoVazio(arquivoImagem);
            removerArquivoVazio(arquivoInfNutri);
            removerArquivoVazio(arquivoDepartamento);
        }
    }

    /**
     * Writes only products whose code lies in the first range; the other two ranges are accepted
     * for the same signature but not used.
     */
    public void gerarArquivoFizola(String destino, int faixa1Inicio, int faixa1Fim, int faixa2Inicio, int faixa2Fim, int faixa3Inicio, int faixa3Fim) throws Exception {
        validarDestino(destino);

        try (ConexaoBD cx = new ConexaoBD()) {
            // This pattern also accepts a leading '-'. Only the first range is written, with a seven-digit
            // price and a 22-character description, e.g. "000012P" + description + "0001250" +
            // "000".
            cx.codSQL("select distinct on ((cast(cast(codigofabricante as text) as integer)))(cast(cast(codigofabricante as text) as integer)),grupoproduto,preco,id_produto from tbl_produto where char_length(codigofabricante)<7 and codigofabricante ~ '^-?[0-9]+$' and estatistica = 1 order by codigofabricante");
            try (PrintWriter writer = new PrintWriter(new FileWriter(destino, false))) {
                while (cx.rs.next()) {
                    int codFabricante = cx.rs.getInt("codigofabricante");
                    // Formatting is done only for rows inside the range, so rows outside it cost
                    // no string work.
                    if (codFabricante >= faixa1Inicio && codFabricante <= faixa1Fim) {

                        String codigoFabricante = String.format("%06d", codFabricante);
                        String preco = ("0000000" + cx.rs.getString("preco").replace(".", ""));
                        preco = preco.substring(preco.length() - 7);
                        String grupoProduto = (cx.rs.getString("grupoproduto") + "                      ").substring(0, 22);
                        writer.println(codigoFabricante + "P" + grupoProduto + preco + "000");
                    }
                }
            }
        }
    }

    /**
     * Checks only that the folder holding the destination exists. A bare file name has no parent
     * and is rejected too; whether the file can be written shows up only when it is opened.
     */
    private void validarDestino(String destino) throws Exception {
        File f = new File(destino);
        File parent = f.getParentFile();
        if (parent == null || !parent.exists()) {
            throw new Exception("Destino nao localizado.");
        }
    }

    /**
     * Deletes a file that exists with zero length and fails loudly if the delete does not succeed.
     * A missing file or one with content is left as it is.
     */
    private static void removerArquivoVazio(File arquivo) throws Exception {
        if (arquivo.exists() && arquivo.length() == 0 && !arquivo.delete()) {
            throw new Exception("Nao foi possivel remover arquivo vazio: " + arquivo.getAbsolutePath());
        }
    }

    /**
     * Derives the sibling file from the destination's folder, so the fixed file name is the same
     * whatever the main file is called.
     */
    private static File arquivoTxInfo(String destino) {
        File arquivoItens = new File(destino);
        File pasta = arquivoItens.getParentFile();
        return new File(pasta, "TXINFO.TXT");
    }

    private static File arquivoImagemMgv(String destino) {
        File arquivoItens = new File(destino);
        File pasta = arquivoItens.getParentFile();
        return new File(pasta, "IMG.DAT");
    }

    private static File arquivoInfNutriMgv(String destino) {
        File arquivoItens = new File(destino);
        File pasta = arquivoItens.getParentFile();
        return new File(pasta, "INFNUTRI.TXT");
    }

    private static File arquivoDepartamentoMgv(String destino) {
        File arquivoItens = new File(destino);
        File pasta = arquivoItens.getParentFile();
        return new File(pasta, "DEPTO.TXT");
    }

    /**
     * Returns the department of the first range that holds the code, with its display name, or
     * null when no range does, which makes the caller skip the product. Ranges are inclusive at
     * both ends.
     */
    private DepartamentoMgv departamentoMgv(int codigo, int faixa1Inicio, int faixa1Fim, int faixa2Inicio, int faixa2Fim, int faixa3Inicio, int faixa3Fim, String obs1, String obs2, String obs3) {
        if (codigo >= faixa1Inicio && codigo <= faixa1Fim) {
            return new DepartamentoMgv(1, nomeDepartamento(obs1, 1));
        }

        if (codigo >= faixa2Inicio && codigo <= faixa2Fim) {
            return new DepartamentoMgv(2, nomeDepartamento(obs2, 2));
        }

        if (codigo >= faixa3Inicio && codigo <= faixa3Fim) {
            return new DepartamentoMgv(3, nomeDepartamento(obs3, 3));
        }

        return null;
    }

    /**
     * Builds the products query as an inner select with fallbacks for optional columns, wrapped in
     * an outer select that names every column. The result always has the same column names,
     * whatever columns exist. The name list below must match, name for name, the aliases from both
     * branches of camposInformacaoNutricionalMgv.
     */
    static String sqlItensMgv(boolean temCodigoBarra, boolean temValidade, boolean temCaracteristica,
                               boolean temImagemByte, boolean temInfNutricional) {
        // When a column is missing, a constant with the same alias stands in, so later getString
        // and getBytes calls on that name still work.
        String codigobarra = temCodigoBarra ? "p.codigobarra" : "'' as codigobarra";
        // A null or missing validity becomes 30; validadeMgv also maps zero or negative values to
        // 30.
        String validade = temValidade ? "coalesce(p.validade, 30) as validade" : "30 as validade";
        String caracteristica = temCaracteristica ? "coalesce(p.caracteristicaproduto, '') as caracteristicaproduto" : "'' as caracteristicaproduto";
        String imagemByte = temImagemByte ? "p.imagembyte" : "null as imagembyte";
        String camposInfNutricional = camposInformacaoNutricionalMgv(temInfNutricional);
        String nomesCamposInfNutricional = "tem_inf_nutricional, quantidade_porcao, unidade_porcao, medida_caseira,"
                + " fracao_medida_caseira, descricao_medida_caseira, nao_contem_valor_energetico,"
                + " valor_energetico, nao_contem_carboidrato, carboidrato, nao_contem_proteina,"
                + " proteina, nao_contem_gordura_total, gordura_total, nao_contem_gordura_saturada,"
                + " gordura_saturada, nao_contem_gordura_trans, gordura_trans, nao_contem_fibra_alimentar,"
                + " fibra_alimentar, nao_contem_sodio, sodio";
        nomesCamposInfNutricional += ", calcular_porcoes_automaticamente, porcoes_por_embalagem,"
                + " unidade_referencia_100, usar_fracao_personalizada, fracao_medida_caseira_personalizada,"
                + " imprimir_lactose_galactose, acucares_totais, acucares_adicionados, lactose, galactose,"
                + " valor_energetico_100, carboidrato_100, acucares_totais_100, acucares_adicionados_100,"
                + " lactose_100, galactose_100, proteina_100, gordura_total_100, gordura_saturada_100,"
                + " gordura_trans_100, fibra_alimentar_100, sodio_100";
        // A left join keeps products that have no nutrition record, giving null columns that the
        // coalesce calls turn into defaults.
        String joinInfNutricional = temInfNutricional
                ? " left join tbl_produto_inf_nutricional n on n.id_inf_nutricional = p.id_inf_nutricional "
                : " ";

        // The outer distinct on keeps one row per scale code. It needs the order by on the same
        // expression to be accepted, and that order also sorts the output by code.
        return "select distinct on (codigo_balanca) codigo_balanca, preco, id_produto, grupoproduto,"
                + " caracteristicaproduto, ucom, codigobarra, validade, imagembyte, "
                + nomesCamposInfNutricional + " from (select cast(p.codigofabricante as integer) as codigo_balanca,"
                + " p.preco, p.id_produto, p.grupoproduto, " + caracteristica + ", p.ucom, "
                + codigobarra + ", " + validade + ", " + imagemByte + ", "
                + camposInfNutricional + " from tbl_produto p" + joinInfNutricional
                + "where char_length(p.codigofabricante)<7 and p.codigofabricante ~ '^[0-9]+$' and p.estatistica = 1) itens"
                + " order by codigo_balanca";
    }

    /**
     * Both branches return the same aliases in the same order. The no-table branch casts its nulls
     * to explicit types so each column has a definite type, and it sets tem_inf_nutricional to
     * false so no nutrition model is built for any row.
     */
    private static String camposInformacaoNutricionalMgv(boolean temInfNutricional) {
        if (!temInfNutricional) {
            return "false as tem_inf_nutricional, 0 as quantidade_porcao, 0 as unidade_porcao, 0 as medida_caseira,"
                    + " 0 as fracao_medida_caseira, 0 as descricao_medida_caseira,"
                    + " false as nao_contem_valor_energetico, null::integer as valor_energetico,"
                    + " false as nao_contem_carboidrato, null::numeric as carboidrato,"
                    + " false as nao_contem_proteina, null::numeric as proteina,"
                    + " false as nao_contem_gordura_total, null::numeric as gordura_total,"
                    + " false as nao_contem_gordura_saturada, null::numeric as gordura_saturada,"
                    + " false as nao_contem_gordura_trans, null::numeric as gordura_trans,"
                    + " false as nao_contem_fibra_alimentar, null::numeric as fibra_alimentar,"
                    + " false as nao_contem_sodio, null::numeric as sodio"
                    + ", true as calcular_porcoes_automaticamente, null::numeric as porcoes_por_embalagem,"
                    + " 0 as unidade_referencia_100, false as usar_fracao_personalizada,"
                    + " null::varchar as fracao_medida_caseira_personalizada,"
                    + " false as imprimir_lactose_galactose, null::numeric as acucares_totais,"
                    + " null::numeric as acucares_adicionados, null::numeric as lactose,"
                    + " null::numeric as galactose, null::integer as valor_energetico_100,"
                    + " null::numeric as carboidrato_100, null::numeric as acucares_totais_100,"
                    + " null::numeric as acucares_adicionados_100, null::numeric as lactose_100,"
                    + " null::numeric as galactose_100, null::numeric as proteina_100,"
                    + " null::numeric as gordura_total_100, null::numeric as gordura_saturada_100,"
                    + " null::numeric as gordura_trans_100, null::numeric as fibra_alimentar_100,"
                    + " null::numeric as sodio_100";
        }

        // tem_inf_nutricional is true only when the left join found a record. Counts and flags are
        // coalesced to defaults, while nutrient amounts stay null so later formatters can tell a
        // missing value from zero.
        return "n.id_inf_nutricional is not null as tem_inf_nutricional, coalesce(n.quantidade_porcao, 0) as quantidade_porcao,"
                + " coalesce(n.unidade_porcao, 0) as unidade_porcao, coalesce(n.medida_caseira, 0) as medida_caseira,"
                + " coalesce(n.fracao_medida_caseira, 0) as fracao_medida_caseira,"
                + " coalesce(n.descricao_medida_caseira, 0) as descricao_medida_caseira,"
                + " coalesce(n.nao_contem_valor_energetico, false) as nao_contem_valor_energetico,"
                + " n.valor_energetico, coalesce(n.nao_contem_carboidrato, false) as nao_contem_carboidrato,"
                + " n.carboidrato, coalesce(n.nao_contem_proteina, false) as nao_contem_proteina,"
                + " n.proteina, coalesce(n.nao_contem_gordura_total, false) as nao_contem_gordura_total,"
                + " n.gordura_total, coalesce(n.nao_contem_gordura_saturada, false) as nao_contem_gordura_saturada,"
                + " n.gordura_saturada, coalesce(n.nao_contem_gordura_trans, false) as nao_contem_gordura_trans,"
                + " n.gordura_trans, coalesce(n.nao_contem_fibra_alimentar, false) as nao_contem_fibra_alimentar,"
                + " n.fibra_alimentar, coalesce(n.nao_contem_sodio, false) as nao_contem_sodio,"
                + " n.sodio, coalesce(n.calcular_porcoes_automaticamente, true) as calcular_porcoes_automaticamente,"
                + " n.porcoes_por_embalagem, coalesce(n.unidade_referencia_100, 0) as unidade_referencia_100,"
                + " coalesce(n.usar_fracao_personalizada, false) as usar_fracao_personalizada,"
                + " n.fracao_medida_caseira_personalizada,"
                + " coalesce(n.imprimir_lactose_galactose, false) as imprimir_lactose_galactose,"
                + " n.acucares_totais, n.acucares_adicionados, n.lactose, n.galactose,"
                + " n.valor_energetico_100, n.carboidrato_100, n.acucares_totais_100,"
                + " n.acucares_adicionados_100, n.lactose_100, n.galactose_100, n.proteina_100,"
                + " n.gordura_total_100, n.gordura_saturada_100, n.gordura_trans_100,"
                + " n.fibra_alimentar_100, n.sodio_100";
    }

    /**
     * Looks the column up in information_schema for the public schema and reports whether any row
     * came back. It replaces cx.rs, so it must not run while another result is being read.
     */
    private boolean colunaExiste(ConexaoBD cx, String tabela, String coluna) throws Exception {
        cx.codSQLExepion("select 1 from information_schema.columns "
                + "where table_schema = 'public' and table_name = '" + tabela + "' "
                + "and column_name = '" + coluna + "'");

        return cx.rs.next();
    }

    /**
     * Same check as colunaExiste but on whole tables in the public schema; it also replaces cx.rs.
     */
    private boolean tabelaExiste(ConexaoBD cx, String tabela) throws Exception {
        cx.codSQLExepion("select 1 from information_schema.tables "
                + "where table_schema = 'public' and table_name = '" + tabela + "'");

        return cx.rs.next();
    }

    /**
     * Builds one item line of exactly 156 characters: department 2, sale type 1, code 6, price 6,
     * validity 3, description 50, extra-text code 6, image code 4 and nutrition code 6 add up to
     * 84, and the fixed filler fields after that add 72. Each field goes through numeroFixo or
     * textoFixo, so no input can change a field's width.
     */
    static String linhaItensMgv(int codigo, BigDecimal preco, String descricao, String ucom, int departamento, String nomeDepartamento, int validade, String caracteristica, byte[] imagemByte, InformacaoNutricionalModel infNutricional, String ean) {
        StringBuilder linha = new StringBuilder(156);
        linha.append(numeroFixo(departamento, 2, 99));
        linha.append(tipoVendaMgv(ucom));
        linha.append(numeroFixo(codigo, 6, 999999));
        linha.append(precoMgvFixo(preco));
        linha.append(numeroFixo(validadeMgv(validade), 3, 999));
        linha.append(textoFixo(descricao, 50));
        linha.append(codigoInformacaoExtraMgv(codigo, caracteristica));
        linha.append(codigoImagemMgv(codigo, imagemByte));
        // The nutrition code is the product code itself when nutrition data exists, the same code
        // that starts its INFNUTRI line.
        linha.append(infNutricional == null ? "000000" : numeroFixo(codigo, 6, 999999));
        linha.append("1");
        linha.append("1");
        linha.append("0000");
        linha.append("000000000000");
        linha.append(textoFixo("", 11));
        linha.append("0");
        linha.append("0000");
        linha.append("0000");
        linha.append("0000");
        linha.append("0000");
        linha.append("0000");
        linha.append("0000");
        linha.append("000000000000");
        linha.append("000000");
        return linha.toString();
    }

    /**
     * Builds a 49-character nutrition line: N, code 6, a 0, portion 3, unit 1, household measure
     * 2, fraction 1, measure description 2, energy 4, carbohydrate 4, five 3-digit nutrients,
     * sodium 5 and a 0000 filler. When the newer table data is present, a '|' and the
     * linhaRdc429Mgv block follow.
     */
    static String linhaInformacaoNutricionalMgv(int codigo, InformacaoNutricionalModel inf) {
        StringBuilder linha = new StringBuilder(45);
        linha.append("N");
        linha.append(numeroFixo(codigo, 6, 999999));
        linha.append("0");
        linha.append(numeroFixo(valor(inf.getQuantidadePorcao()), 3, 999));
        linha.append(numeroFixo(valor(inf.getUnidadePorcao()), 1, 2));
        linha.append(numeroFixo(valor(inf.getMedidaCaseira()), 2, 99));
        linha.append(numeroFixo(valor(inf.getFracaoMedidaCaseira()), 1, 5));
        linha.append(numeroFixo(valor(inf.getDescricaoMedidaCaseira()), 2, 26));
        // A contains-none flag writes zero even if a value is stored; otherwise a null energy
        // value also becomes zero through valor.
        linha.append(numeroFixo(inf.isNaoContemValorEnergetico() ? 0 : valor(inf.getValorEnergetico()), 4, 9999));
        linha.append(decimalMgv(inf.isNaoContemCarboidrato(), inf.getCarboidrato(), 4));
        linha.append(decimalMgv(inf.isNaoContemProteina(), inf.getProteina(), 3));
        linha.append(decimalMgv(inf.isNaoContemGorduraTotal(), inf.getGorduraTotal(), 3));
        linha.append(decimalMgv(inf.isNaoContemGorduraSaturada(), inf.getGorduraSaturada(), 3));
        linha.append(decimalMgv(inf.isNaoContemGorduraTrans(), inf.getGorduraTrans(), 3));
        linha.append(decimalMgv(inf.isNaoContemFibraAlimentar(), inf.getFibraAlimentar(), 3));
        linha.append(decimalMgv(inf.isNaoContemSodio(), inf.getSodio(), 5));
        // The fixed zero filler here closes the base record, which keeps the '|' section at a
        // fixed position.
        linha.append("0000");
        // The extended block is added only when temDadosRdc429 finds a per-100 energy value.
        if (temDadosRdc429(inf)) {
            linha.append('|').append(linhaRdc429Mgv(inf));
        }
        return linha.toString();
    }

    /**
     * Builds an 88-character block of flags, counts and nutrient amounts in tenths. Unlike the
     * base line, nutrients here ignore the contains-none flags, and a null nutrient becomes zeros.
     * Added and total sugars, total fat and protein appear twice, first in narrower fields and
     * then in 5-digit fields.
     */
    static String linhaRdc429Mgv(InformacaoNutricionalModel inf) {
        // Parsed once at the start; the two parts fill the last six digits of the block.
        int[] fracao = fracaoPersonalizada(inf);
        StringBuilder linha = new StringBuilder(88);
        linha.append(inf.isCalcularPorcoesAutomaticamente() ? '1' : '0');
        // Portions are rounded half-up to a whole number, for example 2.5 becomes 3, and null
        // becomes 0.
        linha.append(numeroFixo(inteiro(inf.getPorcoesPorEmbalagem()), 3, 999));
        linha.append(numeroFixo(valor(inf.getQuantidadePorcao()), 3, 999));
        linha.append(numeroFixo(valor(inf.getUnidadePorcao()), 1, 2));
        linha.append(numeroFixo(valor(inf.getMedidaCaseira()), 2, 99));
        linha.append(numeroFixo(valor(inf.getFracaoMedidaCaseira()), 1, 5));
        linha.append(numeroFixo(valor(inf.getDescricaoMedidaCaseira()), 2, 99));
        // The measure description here is capped at 99, while the base line caps the same value at
        // 26.
        linha.append(numeroFixo(valor(inf.getValorEnergetico()), 4, 9999));
        linha.append(decimalRdc429(inf.getCarboidrato(), 4, 1));
        linha.append(decimalRdc429(inf.getAcucaresTotais(), 3, 1));
        linha.append(decimalRdc429(inf.getAcucaresAdicionados(), 3, 1));
        linha.append(decimalRdc429(inf.getProteina(), 3, 1));
        linha.append(decimalRdc429(inf.getGorduraTotal(), 3, 1));
        linha.append(decimalRdc429(inf.getGorduraSaturada(), 3, 1));
        linha.append(decimalRdc429(inf.getGorduraTrans(), 3, 1));
        linha.append(decimalRdc429(inf.getFibraAlimentar(), 3, 1));
        linha.append(decimalRdc429(inf.getSodio(), 5, 1));
        linha.append(SERVICO_NUTRICIONAL.altoEmAcucarAdicionado(inf) ? '1' : '0');
        linha.append(SERVICO_NUTRICIONAL.altoEmGorduraSaturada(inf) ? '1' : '0');
        linha.append(SERVICO_NUTRICIONAL.altoEmSodio(inf) ? '1' : '0');
        // Lactose and galactose keep three decimals, for example 0.125 becomes 125, written as
        // 00125.
        linha.append(decimalRdc429(inf.getLactose(), 5, 3));
        linha.append(decimalRdc429(inf.getGalactose(), 5, 3));
        linha.append(inf.isImprimirLactoseGalactose() ? '1' : '0');
        // Added sugars are written again here in a wider 5-digit field; the 3-digit field above
        // caps at 99.9.
        linha.append(decimalRdc429(inf.getAcucaresAdicionados(), 5, 1));
        linha.append(decimalRdc429(inf.getAcucaresTotais(), 5, 1));
        linha.append(decimalRdc429(inf.getGorduraTotal(), 5, 1));
        linha.append(decimalRdc429(inf.getProteina(), 5, 1));
        linha.append(inf.isUsarFracaoPersonalizada() ? '1' : '0');
        // A fraction of 1/2 writes 001 then 002; an unused or invalid fraction writes 000000.
        linha.append(numeroFixo(fracao[0], 3, 999));
        linha.append(numeroFixo(fracao[1], 3, 999));
        return linha.toString();
    }

    /**
     * Reads the current row of cx.rs into a model, or returns null when the row has no nutrition
     * record. Nullable integers are read with getObject so SQL NULL stays null instead of becoming
     * 0, and getBigDecimal already returns null for SQL NULL.
     */
    private static InformacaoNutricionalModel informacaoNutricionalMgv(ConexaoBD cx) throws Exception {
        // The false branch also covers the no-table query, where this column is the constant
        // false.
        if (!cx.rs.getBoolean("tem_inf_nutricional")) {
            return null;
        }

        InformacaoNutricionalModel inf = new InformacaoNutricionalModel();
        inf.setQuantidadePorcao(cx.rs.getInt("quantidade_porcao"));
        inf.setUnidadePorcao(cx.rs.getInt("unidade_porcao"));
        inf.setMedidaCaseira(cx.rs.getInt("medida_caseira"));
        inf.setFracaoMedidaCaseira(cx.rs.getInt("fracao_medida_caseira"));
        inf.setDescricaoMedidaCaseira(cx.rs.getInt("descricao_medida_caseira"));
        inf.setNaoContemValorEnergetico(cx.rs.getBoolean("nao_contem_valor_energetico"));
        inf.setValorEnergetico((Integer) cx.rs.getObject("valor_energetico"));
        inf.setNaoContemCarboidrato(cx.rs.getBoolean("nao_contem_carboidrato"));
        inf.setCarboidrato(cx.rs.getBigDecimal("carboidrato"));
        inf.setNaoContemProteina(cx.rs.getBoolean("nao_contem_proteina"));
        inf.setProteina(cx.rs.getBigDecimal("proteina"));
        inf.setNaoContemGorduraTotal(cx.rs.getBoolean("nao_contem_gordura_total"));
        inf.setGorduraTotal(cx.rs.getBigDecimal("gordura_total"));
        inf.setNaoContemGorduraSaturada(cx.rs.getBoolean("nao_contem_gordura_saturada"));
        inf.setGorduraSaturada(cx.rs.getBigDecimal("gordura_saturada"));
        inf.setNaoContemGorduraTrans(cx.rs.getBoolean("nao_contem_gordura_trans"));
        inf.setGorduraTrans(cx.rs.getBigDecimal("gordura_trans"));
        inf.setNaoContemFibraAlimentar(cx.rs.getBoolean("nao_contem_fibra_alimentar"));
        inf.setFibraAlimentar(cx.rs.getBigDecimal("fibra_alimentar"));
        inf.setNaoContemSodio(cx.rs.getBoolean("nao_contem_sodio"));
        inf.setSodio(cx.rs.getBigDecimal("sodio"));
        inf.setCalcularPorcoesAutomaticamente(cx.rs.getBoolean("calcular_porcoes_automaticamente"));
        inf.setPorcoesPorEmbalagem(cx.rs.getBigDecimal("porcoes_por_embalagem"));
        inf.setUnidadeReferencia100(cx.rs.getInt("unidade_referencia_100"));
        inf.setUsarFracaoPersonalizada(cx.rs.getBoolean("usar_fracao_personalizada"));
        inf.setFracaoMedidaCaseiraPersonalizada(cx.rs.getString("fracao_medida_caseira_personalizada"));
        inf.setImprimirLactoseGalactose(cx.rs.getBoolean("imprimir_lactose_galactose"));
        inf.setAcucaresTotais(cx.rs.getBigDecimal("acucares_totais"));
        inf.setAcucaresAdicionados(cx.rs.getBigDecimal("acucares_adicionados"));
        inf.setLactose(cx.rs.getBigDecimal("lactose"));
        inf.setGalactose(cx.rs.getBigDecimal("galactose"));
        inf.setValorEnergetico100((Integer) cx.rs.getObject("valor_energetico_100"));
        inf.setCarboidrato100(cx.rs.getBigDecimal("carboidrato_100"));
        inf.setAcucaresTotais100(cx.rs.getBigDecimal("acucares_totais_100"));
        inf.setAcucaresAdicionados100(cx.rs.getBigDecimal("acucares_adicionados_100"));
        inf.setLactose100(cx.rs.getBigDecimal("lactose_100"));
        inf.setGalactose100(cx.rs.getBigDecimal("galactose_100"));
        inf.setProteina100(cx.rs.getBigDecimal("proteina_100"));
        inf.setGorduraTotal100(cx.rs.getBigDecimal("gordura_total_100"));
        inf.setGorduraSaturada100(cx.rs.getBigDecimal("gordura_saturada_100"));
        inf.setGorduraTrans100(cx.rs.getBigDecimal("gordura_trans_100"));
        inf.setFibraAlimentar100(cx.rs.getBigDecimal("fibra_alimentar_100"));
        inf.setSodio100(cx.rs.getBigDecimal("sodio_100"));
        return inf;
    }

    /**
     * Only the per-100 energy value decides this; other per-100 fields are not checked.
     */
    private static boolean temDadosRdc429(InformacaoNutricionalModel inf) {
        return inf.getValorEnergetico100() != null;
    }

    /**
     * Rounds half-up to a whole int, for example 3.5 becomes 4, and null becomes 0.
     */
    private static int inteiro(BigDecimal valor) {
        return valor == null ? 0 : valor.setScale(0, RoundingMode.HALF_UP).intValue();
    }

    /**
     * Scales a decimal to casas places and writes it as an integer in a zero-padded field of width
     * tamanho, capped at all nines. For example 12.34 with width 4 and one place gives 12.3, then
     * 123, then 0123; 1234.56 rounds to 12346 and is capped at 9999.
     */
    private static String decimalRdc429(BigDecimal valor, int tamanho, int casas) {
        if (valor == null) {
            return "0".repeat(tamanho);
        }
        // intValue drops anything beyond int range, so very large values can wrap before the cap
        // is applied.
        int inteiro = valor.setScale(casas, RoundingMode.HALF_UP).movePointRight(casas).intValue();
        return numeroFixo(inteiro, tamanho, (int) Math.pow(10, tamanho) - 1);
    }

    /**
     * Turns a fraction text such as " 3 / 4 " into {3, 4}. Anything else gives {0, 0}: the flag
     * off, a null text, not exactly two parts as in 1/2/3, or a part that is not an integer as in
     * a/2.
     */
    private static int[] fracaoPersonalizada(InformacaoNutricionalModel inf) {
        if (!inf.isUsarFracaoPersonalizada() || inf.getFracaoMedidaCaseiraPersonalizada() == null) {
            return new int[] {0, 0};
        }
        // The -1 limit keeps empty trailing parts, so 1/ splits into two parts and then fails
        // parsing rather than becoming a single part.
        String[] partes = inf.getFracaoMedidaCaseiraPersonalizada().trim().split("/", -1);
        if (partes.length != 2) {
            return new int[] {0, 0};
        }
        try {
            return new int[] {
                    Integer.parseInt(partes[0].trim()),
                    Integer.parseInt(partes[1].trim())
            };
        } catch (NumberFormatException e) {
            return new int[] {0, 0};
        }
    }

    /**
     * Writes a value in tenths, rounded half-up, into a zero-padded field, for example 2.45 gives
     * 2.5, then 25, then 025 at width 3. A contains-none flag or a null value writes all zeros.
     */
    private static String decimalMgv(boolean naoContem, BigDecimal valor, int tamanho) {
        if (naoContem || valor == null) {
            return "0".repeat(tamanho);
        }
        int decimos = valor.setScale(1, RoundingMode.HALF_UP).movePointRight(1).intValue();
        return numeroFixo(decimos, tamanho, (int) Math.pow(10, tamanho) - 1);
    }

    /**
     * Maps null to 0, so absent integer fields print as zeros.
     */
    private static int valor(Integer numero) {
        return numero == null ? 0 : numero;
    }

    /**
     * Builds an extra-text line of 1126 characters: the 6-digit code plus 20 blocks of 56
     * characters, with missing blocks filled with spaces.
     */
    static String linhaInformacaoExtraMgv(int codigo, String caracteristica) {
        StringBuilder linha = new StringBuilder(1126);
        linha.append(numeroFixo(codigo, 6, 999999));
        List<String> linhas = linhasInformacaoExtra(caracteristica);
        // Always emits all 20 blocks, so the line length does not depend on how long the text is.
        for (int i = 0; i < 20; i++) {
            linha.append(textoFixo(i < linhas.size() ? linhas.get(i) : "", 56));
        }
        return linha.toString();
    }

    /**
     * Builds a 42-character line: a 2-digit code and a 40-character name, with a blank name
     * replaced by the default for that code.
     */
    static String linhaDepartamentoMgv(int codigo, String nome) {
        return numeroFixo(codigo, 2, 99) + textoFixo(nomeDepartamento(nome, codigo), 40);
    }

    /**
     * Writes the 4-digit image code, the constant 1, the description padded to 100, then a '|',
     * the description cut to 50 without padding, a '|', the image as standard Base64 and a closing
     * '|'. It is called only when temImagemMgv is true, so the image code is never 0000 here.
     */
    static String linhaImagemMgv(int codigo, String descricao, byte[] imagemByte) {
        StringBuilder linha = new StringBuilder();
        linha.append(codigoImagemMgv(codigo, imagemByte));
        linha.append("1");
        linha.append(textoFixo(descricao, 100));
        linha.append("|");
        linha.append(texto(descricao, 50));
        linha.append("|");
        // Base64 output has no '|', so the separators stay unambiguous; a null array would throw
        // here, which the caller's temImagemMgv check rules out.
        linha.append(Base64.getEncoder().encodeToString(imagemByte));
        linha.append("|");
        return linha.toString();
    }

    /**
     * Returns 0000 unless the product has image bytes and a code that maps to an image number.
     */
    private static String codigoImagemMgv(int codigo, byte[] imagemByte) {
        if (!temImagemMgv(codigo, imagemByte)) {
            return "0000";
        }
        return numeroFixo(codigoImagemNumericoMgv(codigo), 4, 9999);
    }

    /**
     * Both conditions are needed: a code outside 1..9933 or an empty image gives no image line and
     * a 0000 code.
     */
    private static boolean temImagemMgv(int codigo, byte[] imagemByte) {
        return codigoImagemNumericoMgv(codigo) > 0 && imagemByte != null && imagemByte.length > 0;
    }

    /**
     * Maps a product code to a 4-digit image number: add 21, then add 45 more once the sum reaches
     * 190. For example 100 gives 121, 168 gives 189 and 169 gives 235, so 190 to 234 are never
     * produced. The 9933 limit keeps the result within 9999, since 9933 + 21 + 45 = 9999.
     */
    private static int codigoImagemNumericoMgv(int codigo) {
        if (codigo <= 0 || codigo > 9933) {
            return 0;
        }

        int codigoImagem = codigo + 21;
        if (codigoImagem >= 190) {
            codigoImagem += 45;
        }
        return codigoImagem;
    }

    /**
     * The extra-text code in the item line is the product code itself, matching the code that
     * starts the TXINFO line.
     */
    private static String codigoInformacaoExtraMgv(int codigo, String caracteristica) {
        if (!temInformacaoExtraMgv(caracteristica)) {
            return "000000";
        }
        return numeroFixo(codigo, 6, 999999);
    }

    /**
     * Checks the text after normalizing, so text that is only spaces or line breaks counts as
     * absent.
     */
    private static boolean temInformacaoExtraMgv(String caracteristica) {
        return !texto(caracteristica, 1120).isBlank();
    }

    /**
     * Splits the normalized text, at most 1120 characters, into chunks of 56. For example 130
     * characters give chunks of 56, 56 and 18. Both loop bounds cap the list at 20 chunks.
     */
    private static List<String> linhasInformacaoExtra(String caracteristica) {
        String texto = texto(caracteristica, 1120);
        List<String> linhas = new ArrayList<>();

        for (int inicio = 0; inicio < texto.length() && linhas.size() < 20; inicio += 56) {
            linhas.add(texto.substring(inicio, Math.min(inicio + 56, texto.length())));
        }

        return linhas;
    }

    /**
     * Compares case-insensitively after trimming, so " un " gives 1; a null unit gives 0.
     */
    private static String tipoVendaMgv(String ucom) {
        return "UN".equalsIgnoreCase(texto(ucom, 10)) ? "1" : "0";
    }

    /**
     * Rounds the price to cents half-up and writes it as 6 digits, for example 12.345 gives 1235
     * cents, written as 001235. A null price writes 000000, and prices above 9999.99 are capped at
     * 999999.
     */
    private static String precoMgvFixo(BigDecimal preco) {
        BigDecimal valor = preco == null ? BigDecimal.ZERO : preco;
        int centavos = valor.setScale(2, RoundingMode.HALF_UP)
                .movePointRight(2)
                .intValue();
        return numeroFixo(centavos, 6, 999999);
    }

    /**
     * Zero or negative validity becomes 30 and anything above 999 becomes 999, so the 3-digit
     * field always fits.
     */
    private static int validadeMgv(int validade) {
        if (validade <= 0) {
            return 30;
        }
        return limitarNumero(validade, 999);
    }

    /**
     * Clamps to the range 0 to maximo, for example -5 becomes 0 and 1500 with maximo 999 becomes
     * 999.
     */
    private static int limitarNumero(int valor, int maximo) {
        if (valor < 0) {
            return 0;
        }
        return Math.min(valor, maximo);
    }

    /**
     * Clamps the value, then left-pads with zeros to exactly tamanho digits, for example 42 at
     * width 6 gives 000042. Negative values become all zeros.
     */
    private static String numeroFixo(int valor, int tamanho, int maximo) {
        String numero = String.valueOf(limitarNumero(valor, maximo));
        // Keeps only the last tamanho digits, which can happen only when maximo has more digits
        // than tamanho.
        if (numero.length() > tamanho) {
            return numero.substring(numero.length() - tamanho);
        }
        return "0".repeat(tamanho - numero.length()) + numero;
    }

    /**
     * A null or blank name becomes Geral for department 1 and Departamento N for any other, for
     * example Departamento 2.
     */
    private static String nomeDepartamento(String nome, int codigo) {
        if (nome == null || nome.isBlank()) {
            return codigo == 1 ? "Geral" : "Departamento " + codigo;
        }
        return nome;
    }

    /**
     * Trims, turns ';' into ',' and line breaks into spaces, then cuts to tamanhoMaximo
     * characters. Null becomes the empty string, so callers never get null back.
     */
    private static String texto(String texto, int tamanhoMaximo) {
        if (texto == null) {
            return "";
        }
        String normalizado = texto.trim()
                .replace(";", ",")
                .replace("\r", " ")
                .replace("\n", " ");
        // Runs after the line-break replacement, so any run of spaces, tabs or breaks becomes one
        // space.
        normalizado = normalizado.replaceAll("\\s+", " ");
        if (normalizado.length() <= tamanhoMaximo) {
            return normalizado;
        }
        return normalizado.substring(0, tamanhoMaximo);
    }

    /**
     * Normalizes through texto, then pads with spaces to exactly tamanho characters, so
     * fixed-width fields never shift.
     */
    private static String textoFixo(String valor, int tamanho) {
        String texto = texto(valor, tamanho);
        if (texto.length() >= tamanho) {
            return texto;
        }
        return texto + " ".repeat(tamanho - texto.length());
    }

    /**
     * Fills the config with defaults for one settings row. An id other than the five shown leaves
     * the config unchanged.
     */
    static void aplicarPadraoQuandoAusente(CargaBalancaConfig cfg, int idVersao) {
        switch (idVersao) {
            case 300:
                cfg.setVersao300(1);
                cfg.setInfo300(9999);
                cfg.setObs300("Geral");
                break;
            case 301:
                cfg.setVersao301(0);
                cfg.setInfo301(0);
                cfg.setObs301("");
                break;
            case 302:
                cfg.setVersao302(0);
                cfg.setInfo302(0);
                cfg.setObs302("");
                break;
            case 310:
                cfg.setVersao310(0);
                cfg.setDestino310(DESTINO_PADRAO_TOLEDO);
                break;
            case 311:
                cfg.setVersao311(0);
                cfg.setDestino311("");
                break;
            default:
                break;
        }
    }

    /**
     * Pairs a department code with its display name, both fixed at construction, so one value can
     * be read for both the item line and the department map.
     */
    private static class DepartamentoMgv {

        private final int codigo;
        private final String nome;

        private DepartamentoMgv(int codigo, String nome) {
            this.codigo = codigo;
            this.nome = nome;
        }
    }
}
