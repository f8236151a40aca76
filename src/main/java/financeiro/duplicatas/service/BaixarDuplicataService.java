/*
 * Settles (baixa) a set of selected duplicatas. prepararCarrinho turns the selection into a
 * Carrinho with one line per duplicata, carregarItens into display rows, and calcularInicial into
 * opening totals with late fee and prorated interest from the FinanceiroContext rates.
 * User-entered values pass through the normalizar methods and limitarCreditoLoja,
 * aplicarAjusteCarrinho spreads the surcharge or discount over the cart lines, and baixar hands
 * the result to BaixarDuplicataDao.
 */
package financeiro.duplicatas.service;

import norvotor.ui.metodos.Datas;

import cadastro.creditoloja.dao.CreditoLojaDAO;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;

import financeiro.FinanceiroContext;
import financeiro.duplicata.objeto.DuplicatasRenegociadasObjeto;
import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicatas.dao.BaixarDuplicataDao;
import financeiro.duplicatas.model.ClienteCreditoObsModel;
import financeiro.duplicatas.model.DuplicataBaixaCalculoModel;
import financeiro.duplicatas.model.DuplicataBaixaItemModel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaixarDuplicataService {

    private final BaixarDuplicataDao dao = new BaixarDuplicataDao();
    private final CreditoLojaDAO creditoLojaDao = new CreditoLojaDAO();

    /**
     * Each line has quantity 1 and unit price equal to the duplicata value, in list order, so cart
     * line i matches duplicata i. aplicarAjusteCarrinho later writes per-line adjustments onto
     * these lines.
     */
    public Carrinho prepararCarrinho(DuplicatasSeremRenegociadasObjeto selecionadas) {
        Carrinho carrinho = new Carrinho();
        for (DuplicatasRenegociadasObjeto duplicata : selecionadas.getListaDuplicatas()) {
            ListProd listProd = new ListProd();
            listProd.setQuantidade(BigDecimal.ONE);
            listProd.setPrecoUni(duplicata.getValor());
            carrinho.addListaProdutoVend(listProd);
        }
        return carrinho;
    }

    public List<DuplicataBaixaItemModel> carregarItens(DuplicatasSeremRenegociadasObjeto selecionadas) {
        List<DuplicataBaixaItemModel> itens = new ArrayList<>();
        for (DuplicatasRenegociadasObjeto duplicata : selecionadas.getListaDuplicatas()) {
            DuplicataBaixaItemModel item = new DuplicataBaixaItemModel();
            item.setDuplicata(duplicata.getDuplicata());
            item.setVencimento(duplicata.getVencimento());
            item.setValor(duplicata.getValor());
            item.setObservacao(duplicata.getObs());
            itens.add(item);
        }
        return itens;
    }

    /**
     * Only overdue duplicatas add a fee and interest, and the sums are rounded to cents after each
     * addition. The percentages are fractions of the total, not times 100, and the discount always
     * starts at zero.
     */
    public DuplicataBaixaCalculoModel calcularInicial(DuplicatasSeremRenegociadasObjeto selecionadas) throws Exception {
        BigDecimal multa = BigDecimal.ZERO;
        BigDecimal juros = BigDecimal.ZERO;

        for (DuplicatasRenegociadasObjeto duplicata : selecionadas.getListaDuplicatas()) {
            Date hoje = new Date();
            // A date that does not match the Datas view pattern throws, which aborts the whole
            // calculation.
            Date vencimento = Datas.getDataViewV().parse(duplicata.getVencimento());
            // soma uma hora de margem antes de converter a diferença em dias
            long diferenca = hoje.getTime() - vencimento.getTime() + 3600000;
            int diasAtraso = 0;
            try {
                // Division truncates toward zero. A date due yesterday at midnight, checked today
                // at 10:00, gives 34 h / 24 h = 1 day. A due date that is still in the future
                // gives zero or a negative count, so no charge.
                diasAtraso = (int) (diferenca / 86400000);
            } catch (Exception e) {
                diasAtraso = 0;
            }
            if (diasAtraso > 0) {
                multa = multa.add(duplicata.getValor().multiply(FinanceiroContext.multaCred));
                multa = multa.setScale(2, RoundingMode.HALF_UP);
                // Interest is prorated over a 30-day month. A value of 100 with a rate of 0.03 and
                // 10 days late gives 100 × 0.03 × 10 / 30 = 1.00.
                juros = juros.add(duplicata.getValor().multiply(FinanceiroContext.jurosCred)
                        .multiply(new BigDecimal(diasAtraso)).divide(new BigDecimal("30"), RoundingMode.HALF_UP));
                juros = juros.setScale(2, RoundingMode.HALF_UP);
            }
        }
        // The total comes from the selection object, not from the loop, so it includes every
        // duplicata, late or not.
        BigDecimal total = selecionadas.retornoSomaDuplicatas();

        DuplicataBaixaCalculoModel calculo = new DuplicataBaixaCalculoModel();
        calculo.setTotalDuplicatas(total);
        calculo.setMultaValor(multa);
        calculo.setJurosValor(juros);
        calculo.setDescontoValor(BigDecimal.ZERO);
        calculo.setMultaPorc(percentual(total, multa));
        calculo.setJurosPorc(percentual(total, juros));
        calculo.setDescontoPorc(BigDecimal.ZERO);
        calculo.setValorLiquido(total.add(multa).add(juros));
        return calculo;
    }

    public ClienteCreditoObsModel carregarCreditoObs(int idCliente) throws Exception {
        return dao.carregarCreditoObs(idCliente);
    }

    public BigDecimal carregarSaldoCreditoLoja(int idCliente) throws Exception {
        // Ids from 1000000 to 1999999 use the PF balance and 2000000 to 2999999 the PJ balance.
        // Any other id, such as 3000000 or 0, throws IllegalArgumentException.
        if (isClientePf(idCliente)) {
            return creditoLojaDao.saldoClientePf(idCliente);
        }
        if (isClientePj(idCliente)) {
            return creditoLojaDao.saldoClientePj(idCliente);
        }
        throw new IllegalArgumentException("Cliente inválido para utilizar crédito da loja.");
    }

    /**
     * Negative or null inputs count as zero. A balance of 50 against 80 pending gives 50, and a
     * balance of −10 gives 0.
     */
    public BigDecimal limitarCreditoLoja(BigDecimal saldoDisponivel, BigDecimal valorPendente) {
        BigDecimal saldo = valor(saldoDisponivel).max(BigDecimal.ZERO);
        BigDecimal pendente = valor(valorPendente).max(BigDecimal.ZERO);
        return saldo.min(pendente);
    }

    public void aplicarAjusteCarrinho(Carrinho carrinho, BigDecimal acrescimo, BigDecimal juros, BigDecimal desconto) {
        // Interest is treated as part of the surcharge. When the surcharge is positive, the
        // discount branch below never runs.
        BigDecimal acrescimoTotal = valor(acrescimo).add(valor(juros));
        BigDecimal descontoTotal = valor(desconto);

        // An empty cart or a zero total returns early. This avoids dividing by zero and indexing
        // line −1.
        if (carrinho.listProdSize() == 0 || carrinho.getValorTotal().compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        if (acrescimoTotal.compareTo(BigDecimal.ZERO) > 0) {
            // The ratio is the proportional increase. A total of 200 with a surcharge of 10 gives
            // 210/200 − 1 = 0.05, so lines of 120 and 80 get 6.00 and 4.00.
            BigDecimal razaoAcrecimo = carrinho.getValorTotal().add(acrescimoTotal)
                    .divide(carrinho.getValorTotal(), MathContext.DECIMAL32)
                    .subtract(BigDecimal.ONE);

            for (int i = 0; i < carrinho.listProdSize(); i++) {
                carrinho.getListProd(i).setDescAcrescReal(
                        carrinho.getListProd(i).getPrecoTotal().multiply(razaoAcrecimo).setScale(2, RoundingMode.HALF_UP));
            }

            // o último item recebe o restante, evitando diferença de arredondamento no total
            carrinho.getListProd(carrinho.listProdSize() - 1).setDescAcrescReal(BigDecimal.ZERO);
            // The last line takes the surcharge minus whatever carrinho.getAcrescimo() reports
            // after that line was zeroed.
            BigDecimal ultimoItem = acrescimoTotal.subtract(carrinho.getAcrescimo());
            carrinho.getListProd(carrinho.listProdSize() - 1).setDescAcrescReal(ultimoItem);
            return;
        }

        // The ratio here is zero or negative. A discount of 10 on 200 gives −0.05. With no
        // surcharge and no discount the ratio is 0, and every line is reset to 0.00.
        BigDecimal razaoDesconto = carrinho.getValorTotal().subtract(descontoTotal)
                .divide(carrinho.getValorTotal(), MathContext.DECIMAL32)
                .subtract(BigDecimal.ONE);

        for (int i = 0; i < carrinho.listProdSize(); i++) {
            carrinho.getListProd(i).setDescAcrescReal(
                    carrinho.getListProd(i).getPrecoTotal().multiply(razaoDesconto).setScale(2, RoundingMode.HALF_UP));
        }

        carrinho.getListProd(carrinho.listProdSize() - 1).setDescAcrescReal(BigDecimal.ZERO);
        BigDecimal ultimoItem = descontoTotal.subtract(carrinho.getDesconto());
        // The remainder is negated, so the last line holds the discount as a negative adjustment,
        // like the other lines.
        carrinho.getListProd(carrinho.listProdSize() - 1)
                .setDescAcrescReal(ultimoItem.multiply(new BigDecimal("-1")));
    }

    public BigDecimal normalizarPercentualAcrescimo(BigDecimal percentual) {
        BigDecimal percentualInformado = valor(percentual);
        // Negative values are replaced by zero, and there is no upper limit.
        return percentualInformado.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : percentualInformado;
    }

    public BigDecimal normalizarPercentualDesconto(BigDecimal percentual) {
        BigDecimal percentualInformado = valor(percentual);
        // Only fractions from 0 to 1 inclusive are accepted, so 0.10 means 10 %. Anything outside
        // that range becomes zero.
        if (percentualInformado.compareTo(BigDecimal.ZERO) < 0
                || percentualInformado.compareTo(BigDecimal.ONE) > 0) {
            return BigDecimal.ZERO;
        }
        return percentualInformado;
    }

    public BigDecimal normalizarDescontoValor(BigDecimal desconto, BigDecimal totalDuplicatas) {
        BigDecimal descontoInformado = valor(desconto);
        BigDecimal total = valor(totalDuplicatas);
        // The discount must lie between zero and the duplicata total, otherwise zero is returned.
        // A null total counts as zero, so any positive discount is rejected.
        if (descontoInformado.compareTo(BigDecimal.ZERO) < 0
                || descontoInformado.compareTo(total) > 0) {
            return BigDecimal.ZERO;
        }
        return descontoInformado;
    }

    public String baixar(DuplicatasSeremRenegociadasObjeto selecionadas,
            Carrinho carrinho,
            BigDecimal totalDuplicatas,
            BigDecimal multa,
            BigDecimal juros,
            BigDecimal desconto,
            BigDecimal valorLiquido) throws Exception {
        return dao.baixarTitulo(selecionadas, carrinho, totalDuplicatas, multa, juros, desconto, valorLiquido);
    }

    private BigDecimal percentual(BigDecimal total, BigDecimal valor) {
        if (total == null || total.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // The result has 7 significant digits. Fee 2 over total 100 gives 0.02.
        return valor(valor).divide(total, MathContext.DECIMAL32);
    }

    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    // ids de clientes pessoa física ficam na faixa 1000000..1999999
    private boolean isClientePf(int idCliente) {
        return idCliente >= 1000000 && idCliente < 2000000;
    }

    // ids de clientes pessoa jurídica ficam na faixa 2000000..2999999
    private boolean isClientePj(int idCliente) {
        return idCliente >= 2000000 && idCliente < 3000000;
    }
}
