/*
 * Collects the FXML controls that the PDV session manipulates, grouped by screen area into nested
 * records, and rejects missing controls at construction. Each compact constructor passes its
 * components through obrigatorio, which throws NullPointerException with a message naming the
 * group and the control. A wiring error therefore shows up when the bindings are built, not later
 * when the operations first touch the control. A few components are not checked and may be null;
 * the comments on each group name them.
 */
package pdv;

import core.carrinho.model.ListProd;

import java.util.Objects;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

/** Controles do FXML que a sessao do PDV passa a manipular. */
public record PdvTelaBindings(
    Identificacao identificacao,
    ProdutoAtual produtoAtual,
    Venda venda,
    Resumo resumo,
    ConsultaPreco consultaPreco
) {

    /**
     * The group records validate their own controls, so this only checks that each of the five
     * groups is present.
     */
    public PdvTelaBindings {
        identificacao = obrigatorio(identificacao, "identificacao");
        produtoAtual = obrigatorio(produtoAtual, "produtoAtual");
        venda = obrigatorio(venda, "venda");
        resumo = obrigatorio(resumo, "resumo");
        consultaPreco = obrigatorio(consultaPreco, "consultaPreco");
    }

    /**
     * Labels of the identification area; the names in the error messages are prefixed with
     * identificacao.
     */
    public record Identificacao(
        Label veiculo,
        Label cliente,
        Label cpfCnpj,
        Label credito,
        Label limite,
        Label pedido,
        Label vendedor,
        Label caixa,
        Label funcionario,
        Label data,
        Label hora
    ) {
        /**
         * credito and limite are not checked, so these two labels may be null; the other nine are
         * required.
         */
        public Identificacao {
            veiculo = obrigatorio(veiculo, "identificacao.veiculo");
            cliente = obrigatorio(cliente, "identificacao.cliente");
            cpfCnpj = obrigatorio(cpfCnpj, "identificacao.cpfCnpj");
            pedido = obrigatorio(pedido, "identificacao.pedido");
            vendedor = obrigatorio(vendedor, "identificacao.vendedor");
            caixa = obrigatorio(caixa, "identificacao.caixa");
            funcionario = obrigatorio(funcionario, "identificacao.funcionario");
            data = obrigatorio(data, "identificacao.data");
            hora = obrigatorio(hora, "identificacao.hora");
        }
    }

    public record ProdutoAtual(
        TextField descricao,
        Label valorUnitario,
        Label quantidade,
        Label subtotal,
        ImageView imagem
    ) {
        /**
         * imagem is not checked and may be null; the descricao text field and the three labels are
         * required.
         */
        public ProdutoAtual {
            descricao = obrigatorio(descricao, "produtoAtual.descricao");
            valorUnitario = obrigatorio(valorUnitario, "produtoAtual.valorUnitario");
            quantidade = obrigatorio(quantidade, "produtoAtual.quantidade");
            subtotal = obrigatorio(subtotal, "produtoAtual.subtotal");
        }
    }

    public record Venda(
        TextField codigoProduto,
        TextField quantidade,
        TableView<ListProd> itens
    ) {
        /**
         * All three are required: the product code and quantity inputs and the item table, which
         * holds ListProd rows.
         */
        public Venda {
            codigoProduto =
                obrigatorio(codigoProduto, "venda.codigoProduto");
            quantidade = obrigatorio(quantidade, "venda.quantidade");
            itens = obrigatorio(itens, "venda.itens");
        }
    }

    /**
     * Summary area of the sale: thirteen value labels, a title label and an optional
     * PdvResumoVendaView.
     */
    public record Resumo(
        Label dinheiro,
        Label cartao,
        Label cheque,
        Label pospago,
        Label faltaReceber,
        Label troco,
        Label percentualAcrescimo,
        Label valorAcrescimo,
        Label percentualDesconto,
        Label valorDesconto,
        Label valorDinamico,
        Label valorTotal,
        Label informacaoDinamica,
        Label tituloValorTotal,
        PdvResumoVendaView resumoDinamico
    ) {

        /** Construcao sem a visao de resumo dinamico. */
        public Resumo(
            Label dinheiro,
            Label cartao,
            Label cheque,
            Label pospago,
            Label faltaReceber,
            Label troco,
            Label percentualAcrescimo,
            Label valorAcrescimo,
            Label percentualDesconto,
            Label valorDesconto,
            Label valorDinamico,
            Label valorTotal,
            Label informacaoDinamica,
            Label tituloValorTotal
        ) {
            // Delegates to the canonical constructor with resumoDinamico set to null, so callers
            // without that view still send the other fourteen labels through the same validation.
            this(
                dinheiro,
                cartao,
                cheque,
                pospago,
                faltaReceber,
                troco,
                percentualAcrescimo,
                valorAcrescimo,
                percentualDesconto,
                valorDesconto,
                valorDinamico,
                valorTotal,
                informacaoDinamica,
                tituloValorTotal,
                null
            );
        }

        /**
         * tituloValorTotal and resumoDinamico are not checked and may be null; the thirteen other
         * labels are required.
         */
        public Resumo {
            dinheiro = obrigatorio(dinheiro, "resumo.dinheiro");
            cartao = obrigatorio(cartao, "resumo.cartao");
            cheque = obrigatorio(cheque, "resumo.cheque");
            pospago = obrigatorio(pospago, "resumo.pospago");
            faltaReceber = obrigatorio(faltaReceber, "resumo.faltaReceber");
            troco = obrigatorio(troco, "resumo.troco");
            percentualAcrescimo =
                obrigatorio(percentualAcrescimo, "resumo.percentualAcrescimo");
            valorAcrescimo = obrigatorio(valorAcrescimo, "resumo.valorAcrescimo");
            percentualDesconto =
                obrigatorio(percentualDesconto, "resumo.percentualDesconto");
            valorDesconto = obrigatorio(valorDesconto, "resumo.valorDesconto");
            valorDinamico = obrigatorio(valorDinamico, "resumo.valorDinamico");
            valorTotal = obrigatorio(valorTotal, "resumo.valorTotal");
            informacaoDinamica =
                obrigatorio(informacaoDinamica, "resumo.informacaoDinamica");
        }
    }

    public record ConsultaPreco(
        TextField produto,
        TextField preco,
        Label tituloPrecoAtacado,
        Label tituloQuantidadeAtacado,
        TextField precoAtacado,
        TextField quantidadeAtacado
    ) {
        /**
         * All six price-lookup controls are required, including the Atacado fields and their two
         * title labels.
         */
        public ConsultaPreco {
            produto = obrigatorio(produto, "consultaPreco.produto");
            preco = obrigatorio(preco, "consultaPreco.preco");
            tituloPrecoAtacado = obrigatorio(
                tituloPrecoAtacado,
                "consultaPreco.tituloPrecoAtacado"
            );
            tituloQuantidadeAtacado = obrigatorio(
                tituloQuantidadeAtacado,
                "consultaPreco.tituloQuantidadeAtacado"
            );
            precoAtacado =
                obrigatorio(precoAtacado, "consultaPreco.precoAtacado");
            quantidadeAtacado =
                obrigatorio(quantidadeAtacado, "consultaPreco.quantidadeAtacado");
        }
    }

    /**
     * Returns the value unchanged, so each compact constructor can reassign its component in one
     * line. On null it throws NullPointerException with the prefix plus the dotted name, for
     * example "Controle obrigatorio ausente: venda.itens".
     */
    private static <T> T obrigatorio(T valor, String nome) {
        return Objects.requireNonNull(valor, "Controle obrigatorio ausente: " + nome);
    }
}
