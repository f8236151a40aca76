/*
 * Keeps one static Carrinho for the application and updates it from SharedData and
 * SharedDataPagamento property changes. Constructing an instance registers the listeners, so every
 * construction adds another set and each change is then applied once per set. Added products are
 * appended, a true remove signal drops the last line and clears payments, and a cash amount is
 * added to the cart.
 */
package pdv.controllers;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;

import java.math.BigDecimal;

import pdv.controllers.listeners.SharedData;
import pdv.controllers.listeners.SharedDataPagamento;

public class Funcao {

    /**
     * Read directly by other controllers, such as PanelFormaPagamentoController for totals.
     */
    public static Carrinho carrinho = new Carrinho();

    public Funcao() {
        setListerners();
    }

    private void setListerners() {

        // A change listener fires only when the new value is not equal to the old one, so setting
        // an equal ListProd again adds nothing.
        SharedData.getInstance().produtoAddProperty().addListener((obs, oldValue, newValue) -> adicionarProduto(newValue));

        SharedData.getInstance().removerUltimoItemProperty().addListener((observable, oldValue, newValue) -> {
            // Only a change to true removes a line. The property must return to false before
            // another removal can fire.
            if (newValue) {
                removerUltimoItem();
            }
        });

        SharedDataPagamento.getInstance().recebidoDinheiroProperty().addListener((observable, oldValue, newValue) -> {
            recebidoDinheiro(newValue);
        });

        SharedDataPagamento.getInstance().valorDinheiroProperty().addListener((observable, oldValue, newValue) -> {
            valorDinheiro(newValue);
        });

    }

    private void adicionarProduto(ListProd produto) {

        carrinho.addListaProdutoVend(produto);
    }

    private void removerUltimoItem() {

        if (carrinho.getListProd().size() > 0) {

            // Remover o último item da lista
            int index = carrinho.getListProd().size() -1;
            carrinho.getListProd().remove(index);
            // Payments recorded against the old total are cleared once a line is removed.
            carrinho.zerarPagamentos();
        }

    }

    //paga em dinheiro
    private void recebidoDinheiro(boolean recebido) {
        System.out.println("dinheiro recebido" + recebido);
    }

    private void valorDinheiro(BigDecimal valor) {

        // Each change of the amount property adds the new value. The same amount set twice in a
        // row is not a change and is added only once.
        carrinho.addDinheiro(valor);
        atualizarResumo();
    }

    //resumo de venda
    private void atualizarResumo() {

        if (carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO)==1) {

        }
    }
}
