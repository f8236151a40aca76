/*
 * Drives the payment of one order of service. criarEstadoInicial builds the state.
 * aplicarDesconto, the registrarPagamento methods and cancelarPagamento change it, and each ends
 * in atualizarResumo, which recomputes what is owed, the change and the cash kept. validarPospago
 * decides whether post-paid may be used, and podeReceber reports when nothing is left to pay.
 * finalizarPagamento weights each linked order against the total to receive and hands everything
 * to the DAO; the discount reduces only the part of the total that is not linked orders.
 */
package cadastro.os.PagarOs.service;

import cadastro.os.PagarOs.dao.PagarOsDAO;
import cadastro.os.PagarOs.model.ClienteCredito;
import cadastro.os.PagarOs.model.FormaPagamento;
import cadastro.os.PagarOs.model.PagarOsEstado;
import cadastro.os.PagarOs.model.PedidoOsRateio;
import cadastro.os.PagarOs.model.PospagoSituacao;

import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PagarOsService {
    private final PagarOsDAO dao;

    /**
     * Builds its own DAO; the other constructor lets callers supply one.
     */
    public PagarOsService() {
        this(new PagarOsDAO());
    }

    public PagarOsService(PagarOsDAO dao) {
        this.dao = dao;
    }

    public ClienteCredito carregarCliente(String idCliente) {
        return dao.carregarCliente(idCliente);
    }

    /**
     * Splits the gross amount into linked orders and the order-of-service remainder, e.g. gross
     * 500 with orders of 200 gives liquidoOs 300. The full 500 starts as both the total to receive
     * and the amount still owed.
     */
    public PagarOsEstado criarEstadoInicial(BigDecimal valorBruto, String idOS,
                                            BigDecimal valorTotalPedidos, String idsPedidosSeparadosPorVirgula) {
        PagarOsEstado estado = new PagarOsEstado();
        BigDecimal bruto = valor(valorBruto);
        BigDecimal totalPedidos = valor(valorTotalPedidos);
        BigDecimal liquidoOS = bruto.subtract(totalPedidos);
        estado.setIdOs(idOS);
        estado.setIdsPedidosVinculados(idsPedidosSeparadosPorVirgula);
        estado.setValorTotalPedidos(totalPedidos);
        estado.setLiquidoOs(liquidoOS);
        estado.setValorLiquidoOs(liquidoOS);
        estado.setValorTotalAReceber(bruto);
        estado.setFaltaReceber(bruto);
        estado.setDinheiroReal(BigDecimal.ZERO);
        return estado;
    }

    /**
     * A discount that is negative or above liquidoOs becomes zero. With liquidoOs 300 and "50",
     * valorLiquidoOs is 250 and the total becomes 200 + 250 = 450. Payments already registered are
     * kept and checked against the new total.
     */
    public void aplicarDesconto(PagarOsEstado estado, String descontoTexto) {
        BigDecimal desconto = normalizarDesconto(parseValor(descontoTexto), estado.getLiquidoOs());
        BigDecimal valorLiquidoOS = estado.getLiquidoOs().subtract(desconto);
        estado.setDesconto(desconto);
        estado.setValorLiquidoOs(valorLiquidoOS);
        estado.setValorTotalAReceber(estado.getValorTotalPedidos().add(valorLiquidoOS));
        atualizarResumo(estado);
    }

    /**
     * Payments of one method add up, and a null amount adds zero. formaPagamento must not be null,
     * because the switch throws NullPointerException on null.
     */
    public void registrarPagamento(PagarOsEstado estado, FormaPagamento formaPagamento, BigDecimal valorPagamento) {
        BigDecimal pagamento = valor(valorPagamento);
        estado.setFormaPagamento(formaPagamento);

        switch (formaPagamento) {
            case DINHEIRO -> estado.setDinheiro(estado.getDinheiro().add(pagamento));
            case CARTAO -> estado.setCartao(estado.getCartao().add(pagamento));
            case BANCO -> estado.setBanco(estado.getBanco().add(pagamento));
            case POSPAGO -> estado.setPospago(estado.getPospago().add(pagamento));
        }
        atualizarResumo(estado);
    }

    /**
     * Undoes every payment of the method, not just the last one. Card, bank and post-paid also
     * drop their stored results; cash has no list to clear.
     */
    public void cancelarPagamento(PagarOsEstado estado, FormaPagamento formaPagamento) {
        estado.setFormaPagamento(formaPagamento);
        switch (formaPagamento) {
            case DINHEIRO -> estado.setDinheiro(BigDecimal.ZERO);
            case CARTAO -> {
                estado.setCartao(BigDecimal.ZERO);
                estado.limparPagamentosCartao();
            }
            case BANCO -> {
                estado.setBanco(BigDecimal.ZERO);
                estado.limparPagamentosBanco();
            }
            case POSPAGO -> {
                estado.setPospago(BigDecimal.ZERO);
                estado.limparPagamentosPospago();
            }
        }
        atualizarResumo(estado);
    }

    /**
     * The value is read before the result is stored, so resultado must not be null.
     */
    public void registrarPagamentoCartao(PagarOsEstado estado, PagarCartaoResultado resultado) {
        registrarPagamento(estado, FormaPagamento.CARTAO, resultado.getValor());
        estado.adicionarPagamentoCartao(resultado);
    }

    public void registrarPagamentoBanco(PagarOsEstado estado, PagarBancoRetorno resultado) {
        registrarPagamento(estado, FormaPagamento.BANCO, resultado.getValor());
        estado.adicionarPagamentoBanco(resultado);
    }

    /**
     * Post-paid adds the amount received, read from getValorRecebido.
     */
    public void registrarPagamentoPospago(PagarOsEstado estado, ResultadoPospago resultado) {
        registrarPagamento(estado, FormaPagamento.POSPAGO, resultado.getValorRecebido());
        estado.adicionarPagamentoPospago(resultado);
    }

    /**
     * Weights use valorTotalAReceber, which after a discount is below the original gross amount.
     * SQLException from the DAO is passed to the caller.
     */
    public void finalizarPagamento(PagarOsEstado estado, ClienteCredito cliente, List<PedidoOsRateio> pedidos,
                                   int idFuncionario, String xmlOs) throws SQLException {
        List<PedidoOsRateio> rateios = calcularRateioPedidos(estado.getValorTotalAReceber(), pedidos);
        dao.finalizarPagamento(estado, cliente, rateios, idFuncionario, xmlOs);
    }

    /**
     * True once faltaReceber is zero or less, which includes the case where change is due.
     */
    public boolean podeReceber(PagarOsEstado estado) {
        return estado.getFaltaReceber().compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Checks run in a fixed order and the first failure wins: permission, then a positive amount
     * owed, then a post-paid client, then credit left after pgPospago. For example, limit 1000,
     * used 300 and pgPospago 700 leave 0, which gives SEM_CREDITO.
     */
    public PospagoSituacao validarPospago(ClienteCredito cliente, BigDecimal faltaReceber,
                                          BigDecimal pgPospago, boolean permissaoDuplicatas) {
        if (!permissaoDuplicatas) {
            return PospagoSituacao.SEM_PERMISSAO;
        }
        if (valor(faltaReceber).compareTo(BigDecimal.ZERO) <= 0) {
            return PospagoSituacao.SEM_VALOR;
        }
        if (cliente == null || !cliente.temClientePospago()) {
            return PospagoSituacao.CLIENTE_NAO_INFORMADO;
        }
        if (cliente.creditoDisponivel(pgPospago).compareTo(BigDecimal.ZERO) <= 0) {
            return PospagoSituacao.SEM_CREDITO;
        }
        return PospagoSituacao.OK;
    }

    /**
     * Each weight is order value divided by the gross amount to 7 significant digits, e.g. 200 /
     * 450 = 0.4444444. A gross amount of zero or less gives weight zero. New objects are returned
     * and the input list is left as it was.
     */
    public List<PedidoOsRateio> calcularRateioPedidos(BigDecimal valorBruto, List<PedidoOsRateio> pedidos) {
        BigDecimal bruto = valor(valorBruto);
        List<PedidoOsRateio> rateios = new ArrayList<>();
        for (PedidoOsRateio pedido : pedidos) {
            BigDecimal peso = bruto.compareTo(BigDecimal.ZERO) > 0
                    ? pedido.getValorPedido().divide(bruto, MathContext.DECIMAL32)
                    : BigDecimal.ZERO;
            rateios.add(new PedidoOsRateio(pedido.getIdPedido(), pedido.getValorPedido(), peso));
        }
        return rateios;
    }

    /**
     * The payment times the weight, with no rounding.
     */
    public BigDecimal valorRateadoPedido(BigDecimal valorPagamento, PedidoOsRateio pedido) {
        return valor(valorPagamento).multiply(pedido.getPeso());
    }

    /**
     * Subtracts each order's share from the payment, e.g. 450 with one order weighing 0.4444444
     * leaves 450 - 199.99998 = 250.00002. Because the weights are rounded, the shares need not add
     * up exactly to the payment.
     */
    public BigDecimal valorRestanteOS(BigDecimal valorPagamento, List<PedidoOsRateio> pedidos) {
        BigDecimal restante = valor(valorPagamento);
        for (PedidoOsRateio pedido : pedidos) {
            restante = restante.subtract(valorRateadoPedido(valorPagamento, pedido));
        }
        return restante;
    }

    /**
     * Pads to three digits, so 7 gives "007", 42 gives "042", and 123 or more is unchanged.
     */
    public static String formatarCaixa(int maquina) {
        if (maquina < 10) {
            return "00" + maquina;
        }
        if (maquina < 100) {
            return "0" + maquina;
        }
        return String.valueOf(maquina);
    }

    /**
     * Null or blank text gives zero. "R$" and spaces are removed. If both a comma and a dot
     * appear, dots are thousands separators and the comma is the decimal mark, so "R$ 1.234,56"
     * gives 1234.56. If only a comma appears it is the decimal mark, so "12,5" gives 12.5; a lone
     * dot stays decimal. Any text that still cannot be parsed gives zero.
     */
    public static BigDecimal parseValor(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        String normalizado = texto.trim().replace("R$", "").replace(" ", "");
        if (normalizado.contains(",") && normalizado.contains(".")) {
            normalizado = normalizado.replace(".", "").replace(",", ".");
        } else if (normalizado.contains(",")) {
            normalizado = normalizado.replace(",", ".");
        }
        // Drops every character except digits, dots and minus signs before parsing.
        normalizado = normalizado.replaceAll("[^0-9.-]", "");
        try {
            return new BigDecimal(normalizado);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Out-of-range values become zero rather than being capped; a discount equal to liquidoOS is
     * allowed.
     */
    static BigDecimal normalizarDesconto(BigDecimal desconto, BigDecimal liquidoOS) {
        BigDecimal descontoSeguro = valor(desconto);
        BigDecimal liquidoSeguro = valor(liquidoOS);
        if (descontoSeguro.compareTo(BigDecimal.ZERO) < 0
                || descontoSeguro.compareTo(liquidoSeguro) > 0) {
            return BigDecimal.ZERO;
        }
        return descontoSeguro;
    }

    /**
     * Compares the sum of the four method totals with the total to receive. A shortfall goes to
     * faltaReceber and an overpayment to troco, e.g. total 450 with 500 in cash gives troco 50 and
     * faltaReceber 0.
     */
    private void atualizarResumo(PagarOsEstado estado) {
        BigDecimal pago = estado.getPospago()
                .add(estado.getBanco())
                .add(estado.getCartao())
                .add(estado.getDinheiro());
        BigDecimal falta = estado.getValorTotalAReceber().subtract(pago);

        if (falta.compareTo(BigDecimal.ZERO) > 0) {
            estado.setFaltaReceber(falta);
            estado.setTroco(BigDecimal.ZERO);
        } else if (falta.compareTo(BigDecimal.ZERO) < 0) {
            estado.setFaltaReceber(BigDecimal.ZERO);
            estado.setTroco(BigDecimal.ZERO.subtract(falta));
        } else {
            estado.setFaltaReceber(BigDecimal.ZERO);
            estado.setTroco(BigDecimal.ZERO);
        }

        // Change is taken out of cash only when cash was paid and there is an overpayment, e.g.
        // 500 cash with falta -50 keeps 450; otherwise the cash total is kept as is.
        if (estado.getDinheiro().compareTo(BigDecimal.ZERO) > 0 && falta.compareTo(BigDecimal.ZERO) < 0) {
            estado.setDinheiroReal(estado.getDinheiro().add(falta));
        } else {
            estado.setDinheiroReal(estado.getDinheiro());
        }
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
