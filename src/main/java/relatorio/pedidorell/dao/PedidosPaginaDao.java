/*
 * Runs the order-report queries on a connection the caller supplies. Every report query starts
 * from the same common table expression, built by cte: it selects orders in a date window with
 * their payment columns and joined names, then adds optional employee, status and search-term
 * filters. vincular must bind values in exactly the order cte appended placeholders. resumo
 * aggregates counts and totals per status and per payment kind; pagina fetches one sorted page and
 * uses that summary for its has-more flag. The remaining methods read active employees, an order's
 * stored xml and the company header lines.
 */
package relatorio.pedidorell.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

import relatorio.consulta.ConsultasPedidosLocal;

public final class PedidosPaginaDao {
    /**
     * The text leaves the filtrados CTE open after WHERE 1=1, so that cte can append AND
     * conditions and then close it. coalesce turns missing amounts into 0, so the sums and the
     * currency formatting never see null. The only two placeholders here are the start and end of
     * the window.
     */
    private static final String BASE = """
            WITH base AS (
              SELECT p.id_pedido,p.id_funcionario,p.status,p.datahora AS data_hora,p.mesa,
                coalesce(p.valorliq,0) AS liquido,coalesce(p.dinheiro1,0) AS dinheiro,
                coalesce(p.cartaodebito,0) AS debito,
                (coalesce(p.cartaocredito,0)+coalesce(p.cartaocredito2,0)+coalesce(p.cartaocredito3,0)+
                 coalesce(p.cartaocredito4,0)+coalesce(p.cartaocredito5,0)+coalesce(p.cartaocredito6,0)+
                 coalesce(p.cartaocredito7,0)+coalesce(p.cartaocredito8,0)+coalesce(p.cartaocredito9,0)+
                 coalesce(p.cartaocredito10,0)+coalesce(p.cartaocredito11,0)+coalesce(p.cartaocredito12,0)) AS credito,
                (coalesce(p.cartaova,0)+coalesce(p.cartaovr,0)) AS vrva,
                coalesce(p.cheque1,0) AS banco,coalesce(p.fiado,0) AS crediario,
                coalesce(p.descontor,0) AS desconto,coalesce(p.acrescimor,0) AS acrescimo,coalesce(p.valorbruto,0) AS bruto,
                operador.nome AS funcionario,responsavel.nome AS responsavel,vendedor.nome AS vendedor,
                CASE WHEN p.id_clientepf>0 THEN pf.nome WHEN p.id_clientepj>0 THEN pj.fantasia ELSE '' END AS cliente,
                CASE WHEN p.id_clientepf>0 THEN pf.cpf WHEN p.id_clientepj>0 THEN pj.cnpj ELSE '' END AS cpf_cnpj,
                veiculo.placa
              FROM tbl_pedido p
              LEFT JOIN tbl_funcionario operador ON operador.id_funcionario=p.id_funcionario
              LEFT JOIN tbl_funcionario responsavel ON responsavel.id_funcionario=p.respdelete
              LEFT JOIN tbl_funcionario vendedor ON vendedor.id_funcionario=p.id_vendedor
              LEFT JOIN tbl_clientepf pf ON pf.id_clientepf=p.id_clientepf
              LEFT JOIN tbl_clientepj pj ON pj.id_clientepj=p.id_clientepj
              LEFT JOIN tbl_veiculo veiculo ON veiculo.id_veiculo=cast(cast(p.id_veiculo AS varchar) AS integer)
              WHERE p.datahora>=? AND p.datahora<=?
            ), filtrados AS (SELECT * FROM base WHERE 1=1
            """;

    private static String[] termos(ConsultasPedidosLocal.Parametros parametros) {
        // A blank search yields no terms. Otherwise the text is upper-cased and split on
        // whitespace, and every word must then match on its own; for example, "ana 12" gives "ANA"
        // and "12".
        return parametros.busca().isBlank() ? new String[0] : parametros.busca().toUpperCase(Locale.ROOT).split("\\s+");
    }

    /**
     * Builds an SQL expression that renders liquido the way Brazilian currency is shown, so that a
     * typed amount can be found by search. An exact half cent whose truncated value is even stays
     * truncated, and every other value uses round. For example, 2.345 gives 2.34 and 2.355 gives
     * 2.36. The to_char output then has its commas and dots swapped, giving 1.234,56, behind a
     * non-breaking space.
     */
    private static String dinheiroFormatado() {
        String escalado = "liquido*100";
        String arredondado = "(CASE WHEN abs(" + escalado + "-trunc(" + escalado + "))=0.5 AND mod(trunc("
                + escalado + "),2)=0 THEN trunc(" + escalado + ")/100.0 ELSE round(liquido,2) END)";
        return "(CASE WHEN liquido<0 THEN '-R$' ELSE 'R$' END)||chr(160)||translate(to_char(abs("
                + arredondado + "),'FM999,999,999,999,990.00'),',.','.,')";
    }

    private static String cte(ConsultasPedidosLocal.Parametros parametros) {
        String sql = BASE;
        if (parametros.funcionarioId() > 0) {
            sql += " AND id_funcionario=?";
        }
        if (parametros.situacao() != ConsultasPedidosLocal.Situacao.TODOS) {
            sql += " AND status=?";
        }
        // concat_ws skips null parts, so a missing client or seller does not blank out the whole
        // searchable text. Upper-casing matches the upper-cased terms.
        String conteudo = "upper(concat_ws(' ',cast(id_pedido AS varchar)," + dinheiroFormatado()
                + ",cliente,cpf_cnpj,funcionario,vendedor))";
        // Each term adds its own placeholder, and the terms are combined with AND, so every word
        // must occur somewhere in the searchable text.
        for (String ignored : termos(parametros)) {
            sql += " AND position(? in " + conteudo + ")>0";
        }
        return sql + ") ";
    }

    private static int vincular(PreparedStatement ps, ConsultasPedidosLocal.Parametros parametros)
            throws SQLException {
        int i = 1;
        // The window runs from 04:00 on the start day through 04:00 on the day after the end day,
        // inclusive at both ends. The same start and end day give 24 hours.
        ps.setTimestamp(i++, Timestamp.valueOf(parametros.inicio().atTime(4, 0)));
        ps.setTimestamp(i++, Timestamp.valueOf(parametros.fim().plusDays(1).atTime(4, 0)));
        if (parametros.funcionarioId() > 0) {
            ps.setInt(i++, parametros.funcionarioId());
        }
        if (parametros.situacao() != ConsultasPedidosLocal.Situacao.TODOS) {
            ps.setInt(i++, parametros.situacao().codigo());
        }
        for (String termo : termos(parametros)) {
            ps.setString(i++, termo);
        }
        // Returns the next free placeholder index, so pagina can bind LIMIT and OFFSET after the
        // filters.
        return i;
    }

    private static String ordem(ConsultasPedidosLocal.Parametros parametros) {
        String ordem = switch (parametros.ordem()) {
            case PEDIDO -> "id_pedido DESC";
            case DATA -> "data_hora DESC";
            case VALOR -> "liquido DESC";
            case DINHEIRO -> "dinheiro DESC";
            case DEBITO -> "debito DESC";
            case CREDITO -> "credito DESC";
            case VA_VR -> "vrva DESC";
            case BANCO -> "banco DESC";
            case CREDIARIO -> "crediario DESC";
            case VENDEDOR -> "vendedor ASC NULLS LAST";
            case CLIENTE -> "cliente ASC NULLS LAST";
        };
        // id_pedido DESC breaks ties, so equal sort keys keep a fixed order and consecutive pages
        // neither repeat nor skip rows.
        return ordem + ",id_pedido DESC";
    }

    public ConsultasPedidosLocal.Resumo resumo(Connection cx, ConsultasPedidosLocal.Parametros parametros)
            throws SQLException {
        // Column layout: column 1 is the total, columns 2 to 15 are count and sum pairs for
        // statuses 1 to 7, and columns 16 to 21 are the six payment sums. The reading loop below
        // depends on this order.
        var sql = new StringBuilder(cte(parametros)).append("SELECT count(*) AS total");
        for (int status = 1; status <= 7; status++) {
            sql.append(",count(CASE WHEN status=").append(status).append(" THEN 1 END),")
                    .append("coalesce(sum(CASE WHEN status=").append(status)
                    .append(" THEN liquido ELSE 0 END),0)");
        }
        sql.append(",coalesce(sum(dinheiro),0),coalesce(sum(debito),0),coalesce(sum(credito),0),")
                .append("coalesce(sum(vrva),0),coalesce(sum(banco),0),coalesce(sum(crediario),0) FROM filtrados");
        try (var ps = cx.prepareStatement(sql.toString())) {
            vincular(ps, parametros);
            try (var rs = ps.executeQuery()) {
                // An aggregate without GROUP BY always returns exactly one row, even when nothing
                // matches, so the result of next is not checked.
                rs.next();
                long total = rs.getLong(1);
                var situacoes = new java.util.ArrayList<ConsultasPedidosLocal.ResumoStatus>();
                int i = 2;
                for (int status = 1; status <= 7; status++) {
                    situacoes.add(new ConsultasPedidosLocal.ResumoStatus(Integer.toString(status),
                            rs.getLong(i++), rs.getBigDecimal(i++)));
                }
                var pagamentos = new ConsultasPedidosLocal.Pagamentos(
                        rs.getBigDecimal(i++), rs.getBigDecimal(i++), rs.getBigDecimal(i++),
                        rs.getBigDecimal(i++), rs.getBigDecimal(i++), rs.getBigDecimal(i));
                var valorTotal = situacoes.stream().map(ConsultasPedidosLocal.ResumoStatus::valor)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // The invoiced amount adds the totals of statuses 3 and 6, list indexes 2 and 5.
                // The average ticket divides it by the count of status 3 alone, to two decimals,
                // half up; for example, 300 over 4 orders gives 75.00.
                var faturado = situacoes.get(2).valor().add(situacoes.get(5).valor());
                var quantidadeFaturada = situacoes.get(2).quantidade();
                var ticket = quantidadeFaturada == 0 ? BigDecimal.ZERO
                        : faturado.divide(BigDecimal.valueOf(quantidadeFaturada), 2, RoundingMode.HALF_UP);
                return new ConsultasPedidosLocal.Resumo(total, valorTotal, faturado, quantidadeFaturada,
                        ticket, situacoes, pagamentos);
            }
        }
    }

    public ConsultasPedidosLocal.Resultado pagina(Connection cx,
            ConsultasPedidosLocal.Parametros parametros) throws SQLException {
        // Computes the summary with the same parameters so the has-more flag matches the filters.
        return pagina(cx, parametros, resumo(cx, parametros));
    }

    public ConsultasPedidosLocal.Resultado pagina(Connection cx,
            ConsultasPedidosLocal.Parametros parametros, ConsultasPedidosLocal.Resumo resumo)
            throws SQLException {
        // The inner query picks one page of filtered rows in the chosen order, and the outer query
        // sorts them again because a subquery's order is not kept. The note is the latest
        // deleted-record observation for each page row, or empty. \s keeps the space before the
        // ORDER BY terms.
        String sql = cte(parametros) + """
                 SELECT pagina.*,coalesce((SELECT fd.observacao FROM tbl_faturamentodeletado fd
                 WHERE fd.id_pedido=pagina.id_pedido ORDER BY fd.datahora DESC LIMIT 1),'') AS observacao
                 FROM (SELECT * FROM filtrados ORDER BY\s""" + ordem(parametros) + " LIMIT ? OFFSET ?) pagina ORDER BY "
                + ordem(parametros);
        var itens = new java.util.ArrayList<ConsultasPedidosLocal.Item>();
        try (var ps = cx.prepareStatement(sql)) {
            int i = vincular(ps, parametros);
            ps.setInt(i++, parametros.tamanho());
            // The offset is computed as a long so a large page times size cannot overflow an int.
            // Pages start at zero; for example, page 2 of 50 skips 100 rows.
            ps.setLong(i, parametros.pagina() * (long) parametros.tamanho());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    itens.add(new ConsultasPedidosLocal.Item(rs.getInt("id_pedido"), rs.getString("mesa"),
                            rs.getString("status"), rs.getTimestamp("data_hora").toLocalDateTime(),
                            rs.getBigDecimal("liquido"), rs.getString("funcionario"),
                            rs.getString("responsavel"), rs.getBigDecimal("dinheiro"),
                            rs.getBigDecimal("debito"), rs.getBigDecimal("credito"),
                            rs.getBigDecimal("vrva"), rs.getBigDecimal("banco"),
                            rs.getBigDecimal("crediario"), rs.getString("vendedor"),
                            rs.getBigDecimal("desconto"), rs.getBigDecimal("acrescimo"),
                            rs.getBigDecimal("bruto"), rs.getString("cliente"),
                            rs.getString("cpf_cnpj"), rs.getString("placa"), rs.getString("observacao")));
                }
            }
        }
        return new ConsultasPedidosLocal.Resultado(itens, resumo, parametros.pagina(), parametros.tamanho(),
                parametros.pagina() * (long) parametros.tamanho() + itens.size() < resumo.totalPedidos());
    }

    public ConsultasPedidosLocal.Opcoes opcoes(Connection cx) throws SQLException {
        var funcionarios = new java.util.ArrayList<ConsultasPedidosLocal.Funcionario>();
        // Lists only employees with status 1, sorted by name, with the id settling equal names.
        try (var ps = cx.prepareStatement(
                "SELECT id_funcionario,nome FROM tbl_funcionario WHERE status=1 ORDER BY nome,id_funcionario");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                funcionarios.add(new ConsultasPedidosLocal.Funcionario(rs.getInt(1), rs.getString(2)));
            }
        }
        return new ConsultasPedidosLocal.Opcoes(funcionarios);
    }

    public ConsultasPedidosLocal.DetalheResultado detalhe(Connection cx, int idPedido)
            throws SQLException {
        try (var ps = cx.prepareStatement("SELECT xml FROM tbl_pedido WHERE id_pedido=? LIMIT 1")) {
            ps.setInt(1, idPedido);
            try (var rs = ps.executeQuery()) {
                // A missing order yields null xml rather than an exception.
                return new ConsultasPedidosLocal.DetalheResultado(idPedido, rs.next() ? rs.getString(1) : null);
            }
        }
    }

    public List<String> cabecalhoEmpresa(Connection cx) throws SQLException {
        var linhas = new java.util.ArrayList<String>();
        // Reads one row of company data. Without ORDER BY, the row chosen is unspecified when
        // there are several.
        try (var ps = cx.prepareStatement("""
                SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1,complemento,bairro,tel2,email,site
                FROM tbl_dadosdaempresa LIMIT 1""");
             var rs = ps.executeQuery()) {
            if (rs.next()) {
                String razao = texto(rs, "razaosocial");
                String fantasia = texto(rs, "fantasia");
                String tel = texto(rs, "tel1");
                String cnpj = texto(rs, "cnpj");
                String ie = texto(rs, "ie");
                String endereco = texto(rs, "endereco");
                // The main fields appear only when longer than two characters, and the extra
                // fields in the loop below whenever they are not blank. Number, city and state are
                // added only together with a qualifying address.
                if (razao.length() > 2) {
                    linhas.add("Razão social: " + razao);
                }
                if (tel.length() > 2) {
                    linhas.add("Telefone: " + tel);
                }
                if (fantasia.length() > 2) {
                    linhas.add("Fantasia: " + fantasia);
                }
                if (cnpj.length() > 2) {
                    linhas.add("CNPJ:" + cnpj + (ie.length() > 2 ? " - IE: " + ie : ""));
                }
                if (endereco.length() > 2) {
                    linhas.add("Endereço: " + endereco + " " + texto(rs, "numero")
                            + " Cidade: " + texto(rs, "cidade") + " - " + texto(rs, "uf"));
                }
                for (var campo : List.of(
                        new String[] { "complemento", "Complemento" },
                        new String[] { "bairro", "Bairro" },
                        new String[] { "tel2", "Telefone adicional" },
                        new String[] { "email", "E-mail" },
                        new String[] { "site", "Site" })) {
                    String valor = texto(rs, campo[0]);
                    if (!valor.isBlank()) {
                        linhas.add(campo[1] + ": " + valor);
                    }
                }
            }
        }
        // Returns an unmodifiable list, empty when the company table has no row.
        return List.copyOf(linhas);
    }

    private static String texto(ResultSet rs, String coluna) throws SQLException {
        // Null columns become empty strings, so the length and blank checks above never meet null.
        return java.util.Objects.toString(rs.getString(coluna), "");
    }
}
