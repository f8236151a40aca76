/*
 * Wraps a DAO for finding service orders. listar checks the date period before it delegates the
 * query, while buscarImpressao, excluir and buscarTelefone pass their calls straight to the DAO.
 * The static helpers work on the returned items without the database: resumir totals three money
 * columns, correspondeFiltro does a case-insensitive substring search, and urlWhatsApp builds a
 * WhatsApp send link from a phone number.
 */
package cadastro.os.localizar.service;

import cadastro.os.localizar.dao.LocalizarOsDAO;
import cadastro.os.localizar.model.DataReferenciaOs;
import cadastro.os.localizar.model.LocalizarOsItem;
import cadastro.os.localizar.model.LocalizarOsResumo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

public class LocalizarOsService {
    private final LocalizarOsDAO dao;

    public LocalizarOsService() {
        this(new LocalizarOsDAO());
    }

    /**
     * Package-private constructor that takes the DAO instance; the public constructor passes a
     * newly built default DAO here.
     */
    LocalizarOsService(LocalizarOsDAO dao) {
        this.dao = dao;
    }

    public List<LocalizarOsItem> listar(LocalDate dataInicial, LocalDate dataFinal, DataReferenciaOs dataReferencia,
                                        Integer status) throws SQLException {
        // Validation runs first, so an invalid period throws IllegalArgumentException before any
        // query is sent.
        validarPeriodo(dataInicial, dataFinal);
        return dao.listar(dataInicial, dataFinal, dataReferencia, status);
    }

    public String buscarImpressao(Integer idOs) throws SQLException {
        return dao.buscarImpressao(idOs);
    }

    public void excluir(Integer idOs) throws SQLException {
        dao.excluir(idOs);
    }

    public String buscarTelefone(Integer idCliente) throws SQLException {
        return dao.buscarTelefone(idCliente);
    }

    public static LocalDate dataInicialPadrao(LocalDate hoje) {
        // LocalDate.minusMonths clamps the day, so the 31st of a month maps to the last day of a
        // shorter previous month.
        return hoje.minusMonths(1);
    }

    public static void validarPeriodo(LocalDate dataInicial, LocalDate dataFinal) {
        if (dataInicial == null || dataFinal == null) {
            throw new IllegalArgumentException("Informe as datas inicial e final.");
        }
        // Equal dates are accepted, because only isAfter is rejected.
        if (dataInicial.isAfter(dataFinal)) {
            throw new IllegalArgumentException("A data inicial não pode ser posterior à data final.");
        }
    }

    public static LocalizarOsResumo resumir(List<LocalizarOsItem> itens) {
        // Totals start at zero, so an empty list gives three zero sums; a null value from any
        // getter makes BigDecimal.add throw NullPointerException.
        BigDecimal pedidos = BigDecimal.ZERO;
        BigDecimal servicos = BigDecimal.ZERO;
        BigDecimal bruto = BigDecimal.ZERO;
        for (LocalizarOsItem item : itens) {
            pedidos = pedidos.add(item.getValorPedidoResumo());
            servicos = servicos.add(item.getValorLiquidoServico());
            bruto = bruto.add(item.getValorBruto());
        }
        return new LocalizarOsResumo(pedidos, servicos, bruto);
    }

    public static boolean correspondeFiltro(LocalizarOsItem item, String filtro) {
        // Each field is converted with String.valueOf and lowercased with Locale.ROOT, so "Silva"
        // matches "JOAO SILVA". The filter is not trimmed, so " 12" only matches text that
        // contains the space.
        String busca = normalizar(filtro);
        if (busca.isBlank()) {
            return true;
        }
        return normalizar(item.getIdOs()).contains(busca)
                || normalizar(item.getCliente()).contains(busca)
                || normalizar(item.getDocumento()).contains(busca)
                || normalizar(item.getReferencia()).contains(busca)
                || normalizar(item.getStatus()).contains(busca)
                || normalizar(item.getObservacao()).contains(busca)
                || normalizar(item.getMarcador()).contains(busca);
    }

    public static String urlWhatsApp(String telefone) {
        // All non-digits are stripped, e.g. "(11) 9999-0000" becomes "1199990000" (10 digits), and
        // that gets the "55" prefix.
        String digitos = telefone == null ? "" : telefone.replaceAll("\\D", "");
        if (digitos.length() <= 5) {
            return "";
        }
        // Numbers of up to 11 digits always get "55", even when they already start with it. Longer
        // numbers keep their digits only when they already begin with "55".
        if (digitos.length() <= 11 || !digitos.startsWith("55")) {
            digitos = "55" + digitos;
        }
        return "https://api.whatsapp.com/send?phone=" + digitos;
    }

    private static String normalizar(Object valor) {
        return valor == null ? "" : String.valueOf(valor).toLowerCase(Locale.ROOT);
    }
}
