/*
 * Routes a clicked bank statement row to the action its reconciliation status calls for: showing
 * linked child records, linked expenses or a transfer partner, adding it to a merge or sending it
 * on for linking. The routing reads two static flags, EntradaController.juntandoRegistro and
 * ConciliacaoController.vinculandoRegistroDespesa, so the outcome depends on which mode the screen
 * is in. The class also pairs two rows as a transfer between accounts, colours the status button,
 * sums the table into currency fields, filters rows by typed text and exports the filtered rows to
 * a semicolon-separated CSV file. All database access goes through one ContasPGDAO instance or a
 * fresh ConciliacaoDAO.
 */
package financeiro.entrada.servico;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.conciliacao.controller.ConciliacaoController;
import financeiro.conciliacao.controller.DetalheDespesasController;
import financeiro.conciliacao.controller.JuntarContasBancariaController;
import financeiro.conciliacao.dao.ConciliacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.controller.TabController;
import financeiro.despesa.dao.ContasPGDAO;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.entrada.controller.EntradaController;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class ConciliacaoService {

    /**
     * Shared by every lookup method in this service; the service keeps no other state.
     */
    private final ContasPGDAO contasPGDAO = new ContasPGDAO();

    /**
     * Applies only to CONCILIADO_FILHO rows; any other status returns without querying.
     */
    public void registroFilho(ExtratoBancario extrato) {
        if (extrato.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_FILHO) {
            return;
        }

        // Both queries use the row's mother id, so the dialog shows the mother and all its
        // children, including the clicked row.
        ExtratoBancario banco = contasPGDAO.buscarRegistroMae(extrato.getId_mae());
        List<ExtratoBancario> lista = contasPGDAO.buscarRegistoFilho(extrato.getId_mae());

        StringBuilder msg = new StringBuilder();
        msg.append("Registro mãe:\n\n");
        msg.append(String.format("%-10s %-15s %-15s %-30s %-15s %-12s\n",
                "ID", "Banco", "Data", "Descrição", "Valor", "Tipo"));
        // Each row is built with fixed-width columns and long text is cut by limitar, so columns
        // stay aligned in the formatted alert.
        msg.append("-".repeat(100)).append("\n");
        msg.append(String.format("%-10d %-15s %-15s %-30s %-15s %-12s\n",
                banco.getIdRegistro(),
                limitar(banco.getBanco(), 15),
                banco.getData() != null ? FormatGeral.formatoData(banco.getData()) : "",
                limitar(banco.getDescricao(), 30),
                limitar(banco.getTipo(), 15),
                banco.getValor() != null ? FormatGeral.formatoDecimal2(banco.getValor()) : ""));

        msg.append("\n\nRegistros filhos:\n\n");
        msg.append(String.format("%-10s %-15s %-15s %-30s %-15s %-12s\n",
                "ID", "Banco", "Data", "Descrição", "Valor", "Tipo"));
        msg.append("-".repeat(100)).append("\n");

        // An empty child list still shows both headers, with no rows under the second.
        for (ExtratoBancario extratoBancario : lista) {
            msg.append(String.format("%-10d %-15s %-15s %-30s %-15s %-12s\n",
                    extratoBancario.getIdRegistro(),
                    limitar(extratoBancario.getBanco(), 15),
                    extratoBancario.getData() != null ? FormatGeral.formatoData(extratoBancario.getData()) : "",
                    limitar(extratoBancario.getDescricao(), 30),
                    limitar(extratoBancario.getTipo(), 15),
                    extratoBancario.getValor() != null ? FormatGeral.formatoDecimal2(extratoBancario.getValor()) : ""));
        }

        Alerta.alertaFormatada(null, "Detalhe Registro", msg.toString());
    }

    /**
     * Convenience overload that shows any dialog without an owner window.
     */
    public void consolidado(ExtratoBancario extrato) {
        consolidado(extrato, null);
    }

    public void consolidado(ExtratoBancario extrato, Window owner) {
        // Only fully reconciled and reconciled mother rows have linked expenses to show; other
        // statuses do nothing.
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO
         || extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE) {

            // A null or empty id array shows an info message instead of querying the DAO.
            Integer[] ids = extrato.getId_despesa();
            if (ids != null && ids.length > 0) {
                List<ContasPGObjeto> despesas =
                        contasPGDAO.buscarPorIds(List.of(ids));
                DetalheDespesasController.mostrar(owner, despesas);
            } else {
                Alerta.mostrarInfo(owner, "Despesas vinculadas", "Nenhuma despesa vinculada.");
            }
        }
    }

    /**
     * Shows the id of the paired row, written by registrarTransferenciaEntreContas through the
     * DAO.
     */
    public void transferencia(ExtratoBancario extrato) {
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA) {
            Alerta.alertaFormatada(null, "Detalhe Transferência entre conta",
                    "Registro " + extrato.getIdRegistro() + " está vinculado com ID " + extrato.getId_transferencia());
        }
    }

    /**
     * Hides the lower panel of the tab while an expense link is in progress.
     */
    public void verificarSeEstaAbertoVinculoDespesa(TabController tabController) {
        if (ConciliacaoController.vinculandoRegistroDespesa) {
            tabController.painelInferiorVisible(false);
        }
    }

    /**
     * Handles a NAO_CONCILIADO row in one of two modes: while merging, it adds the row to the
     * merge controller; otherwise it sends the row to be linked by value sign.
     */
    public void naoConsolidado(ExtratoBancario extrato, TabController tabController,
            JuntarContasBancariaController juntarContasBancariaControlle) {
        if (extrato.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) return;

        if (EntradaController.juntandoRegistro) {
            juntarContasBancariaControlle.setarExtratoParaAdicionar(extrato);
            juntarContasBancariaControlle.adicionarRegistro();
            verificarSeEstaAbertoVinculoDespesa(tabController);
        }
        // The flag is read again rather than using else, so if adding a record changes it, this
        // branch also runs for the same click.
        if (!EntradaController.juntandoRegistro) {
            enviarParaVincularDespesa(extrato,tabController);    
        }
    }

    /**
     * Mother rows that are not yet reconciled skip the merge mode and go straight to linking.
     */
    public void naoConsolidadoMae(ExtratoBancario extrato, TabController tabController) {
        if (extrato.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE) return;
        enviarParaVincularDespesa(extrato,tabController);
    }

    /**
     * Both rows must be NAO_CONCILIADO and their values must cancel out; otherwise an info message
     * is shown and nothing is changed.
     */
    public void registrarTransferenciaEntreContas(ExtratoBancario e1, ExtratoBancario e2) throws Exception {
    if (e1.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
            || e2.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
        Alerta.mostrarInfo(null, "Atenção", "Apenas registros não conciliados podem ser vinculados.");
        return;
    }

    // compareTo ignores scale, so -250.00 plus 250.0 gives 0.00 and passes, while -250.00 plus
    // 200.00 gives -50.00 and is rejected.
    if (e1.getValor().add(e2.getValor()).compareTo(BigDecimal.ZERO) != 0) {
        Alerta.mostrarInfo(null, "Atenção", "Os valores devem ser opostos e iguais para indicar uma transferência.");
        return;
    }

    // Both in-memory objects take the new status before the DAO call, so the table shows it as
    // soon as it refreshes.
    e1.setStatus(ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA);
    e2.setStatus(ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA);

    // Persistir como transferência no banco
    ConciliacaoDAO conciliacaoDAO = new ConciliacaoDAO();
    conciliacaoDAO.marcarComoTransferencia(e1.getIdRegistro(), e2.getIdRegistro());

    Alerta.mostrarInfo(null, "Transferência registrada", "Transferência entre contas registrada com sucesso.");
}


    /**
     * Separate ifs with no else; a status not listed here leaves the button's text and style
     * unchanged.
     */
    public void retornoStatus(ExtratoBancario.StatusConciliacaoBancaria st, Button bt) {

        if (ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO == st) {
            bt.setText("CONCILIADO");
            bt.setStyle("-fx-background-color: #2e7d32; -fx-text-fill: white;");
        }
        if (ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_FILHO == st) {
            bt.setText("CONCILIADO FILHO");
            bt.setStyle("-fx-background-color: #2e7d32; -fx-text-fill: white;");
        }
        if (ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE == st) {
            bt.setText("CONCILIADO MÃE");
            bt.setStyle("-fx-background-color: #2e7d32; -fx-text-fill: white;");
        }
        if (ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA == st) {
            bt.setText("CONCILIADO TRANF ENTRE CONTA");
            bt.setStyle("-fx-background-color: #2e7d32; -fx-text-fill: white;");
        }
        // Both not-reconciled statuses use red, while the four reconciled and transfer statuses
        // above use green.
        if (ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO == st) {
            bt.setText("NÃO CONCILIADO");
            bt.setStyle("-fx-background-color: #c62828; -fx-text-fill: white;");
        }
        if (ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE == st) {
            bt.setText("NÃO CONCILIADO MÃE");
            bt.setStyle("-fx-background-color: #c62828; -fx-text-fill: white;");
        }

    }
    
   /**
    * Sums every row currently in the table, not only the filtered ones, and writes the totals as
    * Brazilian currency text.
    */
   public void atualizarTotais(TableView<ExtratoBancario> tabela, TextField txValor, TextField txValorLiquido, TextField txTaxa) {
        BigDecimal valor = BigDecimal.ZERO;
        BigDecimal valorLiquido = BigDecimal.ZERO;
        BigDecimal taxa = BigDecimal.ZERO;

        for (ExtratoBancario e : tabela.getItems()) {
            // Mother rows are left out of the gross total; for rows -100.00 (NAO_CONCILIADO) and
            // 50.00 (CONCILIADO_MAE), valor ends at -100.00.
            if (e.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE &&
                e.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE) {
                valor = valor.add(e.getValor());
            }

            // Only rows with a fee add to the fee and net totals, so rows without a fee count
            // toward the gross total alone.
            if (e.getTaxa() != null) {
                valorLiquido = valorLiquido.add(e.getValorLiquido());
                taxa = taxa.add(e.getTaxa());
            }
        }

        NumberFormat formato = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        txValor.setText(formato.format(valor));
        txValorLiquido.setText(formato.format(valorLiquido));
        txTaxa.setText(formato.format(taxa));
    }
   
      /**
       * An empty text shows all rows; otherwise a row matches if the text appears in its
       * lower-cased description or bank, its date as dd/MM/yyyy, or its value as pt-BR currency,
       * so typing 1.234,50 matches a value of 1234.5.
       */
      public void aplicarFiltro(FilteredList<ExtratoBancario> dados, String texto) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        dados.setPredicate(e -> {
                if (texto.isEmpty())
                    return true;
                return e.getDescricao().toLowerCase().contains(texto)
                        || e.getBanco().toLowerCase().contains(texto)
                        || e.getData().format(formatter).contains(texto)
                        || NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
                                        .format(e.getValor())
                                        .toLowerCase()
                                        .contains(texto);
        });
     }
      
       /**
        * Writes only the rows that pass the current filter; the table is used just to find the
        * owner window.
        */
       public void exportarTabelaParaCSV(TableView<ExtratoBancario> tabela, FilteredList<ExtratoBancario> dadosFiltrados) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar arquivo CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        // The desktop folder is preselected only when it exists as a directory.
        String userDesktop = System.getProperty("user.home") + File.separator + "Desktop";
        if (new File(userDesktop).isDirectory()) fileChooser.setInitialDirectory(new File(userDesktop));

        // A cancelled dialog returns null, and then no file is written and no message is shown.
        File file = fileChooser.showSaveDialog(tabela.getScene().getWindow());
        if (file != null) {
            // The BOM written first lets spreadsheet programs detect UTF-8, keeping accented
            // headers readable.
            try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                // BOM UTF-8
                writer.write("\uFEFF");
                // Cabeçalho
                writer.println("Banco;Data;Descrição;Valor;Tipo;ID Banco;ID Registro;Status;Taxa;Valor Líquido");
                // Linhas
                for (ExtratoBancario item : dadosFiltrados) {
                    // Values are written by their toString form, so dates keep ISO order and the
                    // status appears as its enum name.
                    writer.printf("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s%n",
                            item.getBanco(),
                            item.getData(),
                            item.getDescricao(),
                            item.getValor(),
                            item.getTipo(),
                            item.getIdBanco(),
                            item.getIdRegistro(),
                            item.getStatus().name(),
                            item.getTaxa(),
                            item.getValorLiquido());
                }

                Alerta.mostrarInfo(null, "Exportação concluída", "Arquivo exportado com sucesso!");

            } catch (IOException e) {
                // Write failures are reported in an alert instead of being thrown to the caller.
                Alerta.mostrarAlerta(null, "Erro ao exportar", e.getMessage());
            }
        }
     }
       
        /**
         * Cuts text longer than limite to limite minus one characters plus an ellipsis, so a
         * 25-character description with limite 15 becomes 14 characters plus the ellipsis; null is
         * returned as is.
         */
        private String limitar(String texto, int limite) {
            return texto != null && texto.length() > limite ? texto.substring(0, limite - 1) + "…" : texto;
        }
        
        /**
         * The sign of the value chooses the flow: negative values open tab 0 with the expense
         * panel, positive values start receivable reconciliation, and zero does nothing.
         */
        private void enviarParaVincularDespesa(ExtratoBancario extrato, TabController tabController) {
            if (extrato.getValor().compareTo(BigDecimal.ZERO)==-1) {
                tabController.setarAba(0);
                tabController.enviarExtratoParaDespesa(extrato);
                tabController.painelInferiorVisible(true);
            }
            // compareTo on BigDecimal returns exactly -1, 0 or 1, so testing against 1 selects
            // strictly positive values.
            if (extrato.getValor().compareTo(BigDecimal.ZERO)==1) {
                tabController.iniciarConciliacaoDaReceita(extrato);
            }
        }
}
