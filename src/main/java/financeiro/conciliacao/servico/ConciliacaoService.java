/*
 * Acts on bank-statement entries according to their reconciliation status. It shows parent/child
 * groups, linked expenses or transfer partners in dialogs, and routes unreconciled entries either
 * into the join flow or to expense linking through a TabController. It also records transfers
 * between accounts, paints a status button, totals inflows and outflows, filters a FilteredList
 * and exports the filtered rows to CSV. Static flags on ConciliacaoController (juntandoRegistro,
 * vinculandoRegistroDespesa) decide which flow a click on an unreconciled entry enters. Methods
 * taking a single entry check its status first and return silently when it does not match.
 */
package financeiro.conciliacao.servico;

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

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.NumberFormat;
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
     * One DAO instance, shared by registroFilho and consolidado for their lookups.
     */
    private final ContasPGDAO contasPGDAO = new ContasPGDAO();

    /**
     * Acts only on CONCILIADO_FILHO entries. It loads the parent through getId_mae, then every
     * child carrying that same parent id, and renders both as a fixed-width text table in one
     * formatted alert.
     */
    public void registroFilho(ExtratoBancario extrato) {
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_FILHO) {
            ExtratoBancario banco = contasPGDAO.buscarRegistroMae(extrato.getId_mae());
            List<ExtratoBancario> lista = contasPGDAO.buscarRegistoFilho(extrato.getId_mae());

            StringBuilder msg = new StringBuilder("Registro mãe:\n\n");

            msg.append(String.format("%-10s %-15s %-15s %-30s %-15s %-12s\n", "ID", "Banco", "Data", "Descrição", "Valor", "Tipo"));
            msg.append("-".repeat(100)).append("\n");
            // Text fields pass through limitar so they fit their column widths; a null date or
            // value prints as an empty cell.
            msg.append(String.format("%-10d %-15s %-15s %-30s %-15s %-12s\n",
                    banco.getIdRegistro(),
                    limitar(banco.getBanco(), 15),
                    banco.getData() != null ? FormatGeral.formatoData(banco.getData()) : "",
                    limitar(banco.getDescricao(), 30),
                    limitar(banco.getTipo(), 15),
                    banco.getValor() != null ? FormatGeral.formatoDecimal2(banco.getValor()) : ""));

            msg.append("\n\nRegistros filhos:\n\n");
            msg.append(String.format("%-10s %-15s %-15s %-30s %-15s %-12s\n", "ID", "Banco", "Data", "Descrição", "Valor", "Tipo"));
            msg.append("-".repeat(100)).append("\n");

            // Each child row uses the same format string and truncation as the parent row, so the
            // columns line up under the one header.
            for (ExtratoBancario extratoBancario : lista) {
                msg.append(String.format("%-10d %-15s %-15s %-30s %-15s %-12s\n",
                        extratoBancario.getIdRegistro(),
                        limitar(extratoBancario.getBanco(), 15),
                        extratoBancario.getData() != null ? FormatGeral.formatoData(extratoBancario.getData()) : "",
                        limitar(extratoBancario.getDescricao(), 30),
                        limitar(extratoBancario.getTipo(), 15),
                        extratoBancario.getValor() != null ? FormatGeral.formatoDecimal2(extratoBancario.getValor()) : ""));
            }

            norvotor.ui.util.Alerta.alertaFormatada(null, "Detalhe Registro", msg.toString());
        }
    }


    public void consolidado(ExtratoBancario extrato) {
        consolidado(extrato, null);
    }

    /**
     * Acts only on CONCILIADO or CONCILIADO_MAE entries. A null or empty getId_despesa array shows
     * an info message; otherwise the expenses are loaded by those ids and shown in a detail dialog
     * owned by owner, which is null when called through the one-argument overload.
     */
    public void consolidado(ExtratoBancario extrato, Window owner) {
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO ||
                extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE) {
            var ids = extrato.getId_despesa();
            if (ids != null && ids.length > 0) {
                List<ContasPGObjeto> despesas = contasPGDAO.buscarPorIds(List.of(ids));
                DetalheDespesasController.mostrar(owner, despesas);

            } else {
                norvotor.ui.util.Alerta.mostrarInfo(owner, "Despesas vinculadas", "Nenhuma despesa vinculada.");

            }
        }
    }

    /**
     * Only for TRANSFERENCIA_ENTRE_CONTA entries; shows the entry's own id next to the partner id
     * stored in getId_transferencia.
     */
    public void transferencia(ExtratoBancario extrato) {
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA) {
            norvotor.ui.util.Alerta.alertaFormatada(null, "Detalhe Transferência entre conta", "Registro " + extrato.getIdRegistro() + " está vinculado com ID " + extrato.getId_transferencia());
        }
    }

    /**
     * Hides the lower panel while the expense-linking mode flag is set. Otherwise the panel is
     * left as it is.
     */
    public void verificarSeEstaAbertoVinculoDespesa(TabController tabController) {
        if (ConciliacaoController.vinculandoRegistroDespesa) {
            tabController.painelInferiorVisible(false);
        }
    }

    /**
     * Only for NAO_CONCILIADO entries. In join mode, the entry is handed to the join controller
     * and the linking panel is closed; if that controller is null, nothing happens. Outside join
     * mode, the entry goes to expense linking.
     */
    public void naoConsolidado(ExtratoBancario extrato, TabController tabController, JuntarContasBancariaController juntarContasBancariaController) {
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
            if (ConciliacaoController.juntandoRegistro) {
                if (juntarContasBancariaController != null) {
                    juntarContasBancariaController.setarExtratoParaAdicionar(extrato);
                    juntarContasBancariaController.adicionarRegistro();
                    verificarSeEstaAbertoVinculoDespesa(tabController);

                }
            }
            // Re-reads the static flag rather than using an else, so the decision depends on its
            // value after the join branch has run.
            if (!ConciliacaoController.juntandoRegistro) {{
                    enviarParaVincularDespesa(extrato, tabController);
            }}
        }
    }

    /**
     * Parent entries never enter the join flow; an unreconciled parent goes straight to expense
     * linking.
     */
    public void naoConsolidadoMae(ExtratoBancario extrato, TabController tabController) {
        if (extrato.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE) {

            enviarParaVincularDespesa(extrato, tabController);

        }
    }

    /**
     * Links two unreconciled entries as one transfer. Their values must cancel exactly: -150.00
     * and 150.00 sum to 0 and pass, while -150.00 and 149.99 sum to -0.01 and are rejected.
     * compareTo ignores scale, so 150.0 against -150.00 also passes.
     */
    public void registrarTransferenciaEntreContas(ExtratoBancario e1, ExtratoBancario e2) throws Exception {
        if (e1.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO && e2.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {

            if (e1.getValor().add(e2.getValor()).compareTo(BigDecimal.ZERO) != 0) {
                norvotor.ui.util.Alerta.mostrarInfo(null, "Atenção", "Os valores devem ser opostos e iguais para indicar uma transferência.");
                return;
            }

            // Statuses change in memory before the DAO call persists the pair, so the caller's
            // rows show the new state at once.
            e1.setStatus(ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA);
            e2.setStatus(ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA);

            new ConciliacaoDAO().marcarComoTransferencia(e1.getIdRegistro(), e2.getIdRegistro());


            norvotor.ui.util.Alerta.mostrarInfo(null, "Transferência registrada", "Transferência entre contas registrada com sucesso.");
        } else {
            norvotor.ui.util.Alerta.mostrarInfo(null, "Atenção", "Apenas registros não conciliados podem ser vinculados.");
        }
    }

    /**
     * Uses independent ifs. Each reconciled variant, transfers included, is green, and each
     * unreconciled one is red; any other status, or null, leaves the button's text and style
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
     * Sums every row in the table's items except parent rows (NAO_CONCILIADO_MAE, CONCILIADO_MAE).
     * Positive values count as inflow, and zero or negative values go to outflow as absolute
     * values. Example: 100, -30, 0 gives inflow 100, outflow 30, total 70, each formatted as
     * Brazilian currency.
     */
    public void atualizarTotais(TableView<ExtratoBancario> tabela, TextField txEntrada, TextField txSaida, TextField txTotal) {
        BigDecimal totalEntrada = BigDecimal.ZERO;
        BigDecimal totalSaida = BigDecimal.ZERO;

        for (ExtratoBancario e : tabela.getItems()) {
            if (ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE == e.getStatus() || ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE == e.getStatus()) {
                continue;
            }
            if (e.getValor().compareTo(BigDecimal.ZERO) > 0) {
                totalEntrada = totalEntrada.add(e.getValor());
            } else {
                totalSaida = totalSaida.add(e.getValor().abs());
            }
        }

        NumberFormat formato = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        txEntrada.setText(formato.format(totalEntrada));
        txSaida.setText(formato.format(totalSaida));
        txTotal.setText(formato.format(totalEntrada.subtract(totalSaida)));
    }

    /**
     * texto is used as given against lowercased description, bank and money text, so only
     * lowercase input can match letters there. The date text is not lowercased. An empty string
     * shows every row, and a null texto would throw inside the predicate.
     */
    public void aplicarFiltro(FilteredList<ExtratoBancario> dados, String texto) {
        dados.setPredicate(e -> {
            if (texto.isEmpty()) return true;
            return e.getDescricao().toLowerCase().contains(texto)
                    || e.getBanco().toLowerCase().contains(texto)
                    || FormatGeral.formatoData(e.getData()).contains(texto)
                    || FormatGeral.formatoDinheiro(e.getValor()).toLowerCase().contains(texto);
        });
    }

    /**
     * A cancelled save dialog returns null, and then nothing is written and no message is shown.
     */
    public void exportarTabelaParaCSV(TableView<ExtratoBancario> tabela, FilteredList<ExtratoBancario> dadosFiltrados) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar arquivo CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        // Sugere diretório inicial
        String userDesktop = System.getProperty("user.home") + File.separator + "Desktop";
        File diretorioInicial = new File(userDesktop);
        if (diretorioInicial.isDirectory()) {
            fileChooser.setInitialDirectory(diretorioInicial);
        }

        // Exibe o diálogo para o usuário escolher
        File file = fileChooser.showSaveDialog(tabela.getScene().getWindow());

        if (file != null) {
            // Both exceptions this constructor can raise for a missing path or bad charset are
            // IOExceptions, so the catch below reports them.
            try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                // Leading byte-order mark so spreadsheet programs read the accented header and
                // data as UTF-8.
                writer.write('\ufeff'); // BOM UTF-8

                writer.println("Banco;Data;Descrição;Valor;Tipo;ID Banco;ID Registro;Status");
                // Writes only the rows passing the current filter, in list order. Values go out
                // through their plain string forms without quoting, so BigDecimal keeps its dot
                // decimal.
                for (ExtratoBancario item : dadosFiltrados) {
                    writer.printf("%s;%s;%s;%s;%s;%s;%s;%s%n",
                            item.getBanco(),
                            item.getData(),
                            item.getDescricao(),
                            item.getValor(),
                            item.getTipo(),
                            item.getIdBanco(),
                            item.getIdRegistro(),
                            item.getStatus().name());
                }
                // Reached only after every row has been written without an exception.
                norvotor.ui.util.Alerta.mostrarInfo(null,"Exportação concluída", "Arquivo exportado com sucesso!");
            } catch (IOException e) {
                norvotor.ui.util.Alerta.mostrarAlerta(null,"Erro ao exportar", e.getMessage());
            }
        }
    }

    /**
     * Cuts long text to limite-1 characters plus an ellipsis, so the result is exactly limite
     * long: a 20-character bank name with limite 15 becomes 14 characters plus "…". Null and short
     * text return unchanged.
     */
    private String limitar(String texto, int limite) {
        return (texto != null && texto.length() > limite) ? texto.substring(0, limite - 1) + "…" : texto;
    }


    /**
     * BigDecimal.compareTo returns only -1, 0 or 1. Negative values open tab 0 with the entry
     * loaded for expense linking and show the panel, positive values start income reconciliation,
     * and zero does nothing.
     */
    private void enviarParaVincularDespesa(ExtratoBancario extrato, TabController tabController) {
        if (extrato.getValor().compareTo(BigDecimal.ZERO) == -1) {
            tabController.setarAba(0);
            tabController.enviarExtratoParaDespesa(extrato);
            tabController.painelInferiorVisible(true);
        } else if (extrato.getValor().compareTo(BigDecimal.ZERO) == 1) {
            // Valor positivo: inicia a conciliação da entrada bancária
            tabController.iniciarConciliacaoDaEntradaBancaria(extrato);
        }
    }
}
