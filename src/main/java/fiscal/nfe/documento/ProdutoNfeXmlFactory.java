/*
 * Turns one ProdutoList line into an NFe det entry. Product fields are copied and formatted
 * through the functions held in Configuracao, and optional money fields are written only when
 * positive. A caller hook may then adjust the product. Finally the given Imposto is attached and
 * passed, with the item's consumption taxation, to TributacaoConsumoXmlMapper.
 */
package fiscal.nfe.documento;

import norvotor.ui.metodos.Validacao;

import fiscal.nfe.ProdutoList;
import fiscal.nfe.documento.tributacao.TributacaoConsumoXmlMapper;
import fiscal.schema.nfe.rtc.v100.TNFe;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ProdutoNfeXmlFactory {

    private ProdutoNfeXmlFactory() {
    }

    public static TNFe.InfNFe.Det criar(
            int numeroItem,
            ProdutoList item,
            String descricao,
            TNFe.InfNFe.Det.Imposto imposto,
            Configuracao configuracao) {
        Objects.requireNonNull(item, "Item fiscal nao informado.");
        Objects.requireNonNull(configuracao, "Configuracao do produto fiscal nao informada.");

        var produto = new TNFe.InfNFe.Det.Prod();
        // An EAN that fails the check fills both cEAN and cEANTrib with the literal "SEM GTIN".
        var gtinValido = Validacao.isValidoSemZeroEAN13(item.getEan());
        produto.setCEAN(gtinValido ? item.getEan() : "SEM GTIN");
        produto.setCEANTrib(gtinValido ? item.getEan() : "SEM GTIN");
        // A null or empty item code makes cProd fall back to cEAN, which may therefore be "SEM
        // GTIN"; a blank but non-empty code is kept as it is.
        produto.setCProd(item.getCodItem() == null || item.getCodItem().isEmpty() ? produto.getCEAN() : item.getCodItem());
        produto.setXProd(limitarDescricao(descricao));
        produto.setNCM(item.getNCM());
        produto.setCFOP(item.getCFOP());
        produto.setCEST(item.getCEST());
        produto.setUCom(item.getUniComercial());
        // Quantities and values use separate formatters, so their scale is chosen independently by
        // the caller.
        produto.setQCom(configuracao.formatadorQuantidade().apply(item.getQuantidade()));
        produto.setVUnCom(configuracao.formatadorValor().apply(item.getValorComercial()));
        produto.setVProd(configuracao.formatadorValor().apply(item.getValorTotalBruto()));
        produto.setUTrib(item.getUniComercTrib());
        produto.setQTrib(configuracao.formatadorQuantidade().apply(item.getQuantTrib()));
        produto.setVUnTrib(configuracao.formatadorValor().apply(item.getValorTrib()));
        // Null, zero and negative amounts leave vFrete, vSeg, vDesc and vOutro unset rather than
        // writing zero.
        preencherValorOpcional(produto::setVFrete, item.getFrete(), configuracao.formatadorValorOpcional());
        preencherValorOpcional(produto::setVSeg, item.getSeguro(), configuracao.formatadorValorOpcional());
        preencherValorOpcional(produto::setVDesc, item.getDesc(), configuracao.formatadorValorOpcional());
        preencherValorOpcional(produto::setVOutro, item.getOutrasDesp(), configuracao.formatadorValorOpcional());
        produto.setIndTot("1");
        // A blank cBenef becomes null rather than an empty string.
        produto.setCBenef(textoOpcional(item.getcBenefFiscal()));
        // The hook runs after every standard field is set, so anything it writes overrides them.
        configuracao.complementador().accept(produto);

        var detalhe = new TNFe.InfNFe.Det();
        detalhe.setNItem(String.valueOf(numeroItem));
        detalhe.setProd(produto);
        detalhe.setImposto(imposto);
        // The mapper receives the same Imposto already attached to this det, so what it adds lands
        // in this item; imposto itself is not null-checked here.
        TributacaoConsumoXmlMapper.adicionar(imposto, item.getTributacaoConsumo());
        return detalhe;
    }

    private static void preencherValorOpcional(
            Consumer<String> setter,
            BigDecimal valor,
            Function<BigDecimal, String> formatador) {
        if (valor != null && valor.compareTo(BigDecimal.ZERO) > 0)
            setter.accept(formatador.apply(valor));
    }

    private static String limitarDescricao(String descricao) {
        var valor = descricao == null ? "" : descricao;
        // Null becomes empty; a 150-character description keeps only its first 120 characters.
        return valor.length() > 120 ? valor.substring(0, 120) : valor;
    }

    private static String textoOpcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor;
    }

    public record Configuracao(
            Function<BigDecimal, String> formatadorValor,
            Function<BigDecimal, String> formatadorQuantidade,
            Function<BigDecimal, String> formatadorValorOpcional,
            Consumer<TNFe.InfNFe.Det.Prod> complementador) {

        /**
         * All four members are required, including the hook.
         */
        public Configuracao {
            Objects.requireNonNull(formatadorValor, "Formatador de valor nao informado.");
            Objects.requireNonNull(formatadorQuantidade, "Formatador de quantidade nao informado.");
            Objects.requireNonNull(formatadorValorOpcional, "Formatador de valor opcional nao informado.");
            Objects.requireNonNull(complementador, "Complementador de produto nao informado.");
        }

        public static Configuracao simples(
                Function<BigDecimal, String> formatadorValor,
                Function<BigDecimal, String> formatadorQuantidade,
                Function<BigDecimal, String> formatadorValorOpcional) {
            // Supplies a hook that does nothing.
            return new Configuracao(formatadorValor, formatadorQuantidade, formatadorValorOpcional, produto -> {
            });
        }

    }

}
