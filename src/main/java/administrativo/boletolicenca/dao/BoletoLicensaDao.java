/*
 * Reads up to 24 license boletos for one system id, newest due date first, and maps each row into
 * a BoletoLicencaObjeto. carregarBoletos opens a BoletoQuery from the factory and runs the SQL
 * built by montarSql. It copies the columns, turns the numeric payment status into text, and
 * closes the query through try-with-resources.
 */
package administrativo.boletolicenca.dao;

import administrativo.boletolicenca.model.BoletoLicencaObjeto;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class BoletoLicensaDao {

    static final String SQL_BASE = "SELECT datapagamento, vencimento, nome, cpf, link, valor, pagostatus, qrcode, id_sistema FROM tbl_boleto ";

    private final BoletoQueryFactory queryFactory;

    /**
     * Default wiring: each call to carregarBoletos opens a new ConexaoWelviVioBoletoQuery.
     */
    public BoletoLicensaDao() {
        this(ConexaoWelviVioBoletoQuery::new);
    }

    /**
     * Package-private, so code in this package can supply another BoletoQuery source.
     */
    BoletoLicensaDao(BoletoQueryFactory queryFactory) {
        this.queryFactory = queryFactory;
    }

    /**
     * An exception while opening, running or reading is printed to stderr, and the rows mapped
     * before it are still returned. Callers therefore get an empty or partial list rather than an
     * exception.
     */
    public List<BoletoLicencaObjeto> carregarBoletos(String idSistema, String complemento) {
        List<BoletoLicencaObjeto> listaBoletos = new ArrayList<>();
        try (BoletoQuery query = queryFactory.open()) {
            query.executar(montarSql(idSistema, complemento));
            while (query.next()) {
                BoletoLicencaObjeto boleto = new BoletoLicencaObjeto();
                boleto.setVencimento(toLocalDate(query.getDate("vencimento")));
                boleto.setNome(query.getString("nome"));
                boleto.setValor(query.getBigDecimal("valor"));
                boleto.setStatus(getStatusPagamento(query.getInt("pagostatus")));
                boleto.setLink(query.getString("link"));
                boleto.setQrCode(query.getString("qrcode"));
                boleto.setDataPagamento(toLocalDate(query.getDate("datapagamento")));
                listaBoletos.add(boleto);
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        return listaBoletos;
    }

    static String montarSql(String idSistema, String complemento) {
        // aspas simples duplicadas para que o id não encerre o literal SQL
        String idEscapado = String.valueOf(idSistema).replace("'", "''");
        // The complemento text is placed as given between the id filter and ORDER BY. Example: id
        // a'b with " AND pagostatus = 0 " yields ...WHERE id_sistema = 'a''b'  AND pagostatus = 0
        // ORDER BY vencimento DESC LIMIT 24. A null id becomes the text null through
        // String.valueOf.
        return SQL_BASE + "WHERE id_sistema = '" + idEscapado + "' " + complemento + "  ORDER BY vencimento DESC LIMIT 24";
    }

    /**
     * Maps codes 0 to 3 to their labels; any other code, e.g. 7, gives an empty string.
     */
    static String getStatusPagamento(int status) {
        final String s;
        switch (status) {
            case 0:
                s = "NÃO PAGO";
                break;
            case 1:
                s = "PAGO";
                break;
            case 2:
                s = "CANCELADO";
                break;
            case 3:
                s = "AQUIVADO";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Keeps SQL NULL dates as null instead of failing on toLocalDate.
     */
    private static LocalDate toLocalDate(Date data) {
        return data != null ? data.toLocalDate() : null;
    }
}
