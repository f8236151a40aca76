/*
 * Drives bank statement synchronization from a JavaFX screen. A manual run opens a dialog that
 * pairs a server account with a local ERP account, an automatic run walks the saved links one at a
 * time, and OFX files are imported directly. Every background job goes through executar, which
 * uses a static flag so that only one job runs at a time across all instances. Its callbacks
 * update the status label, run the screen's refresh callback and reload the balance label, which
 * is queried outside that flag and ignores stale answers.
 */
package financeiro.conciliacao.api;

import core.permissao.Modulos;

import financeiro.conciliacao.dao.BancoDAO;
import financeiro.conciliacao.dao.OfxDAO;
import financeiro.conciliacao.model.Banco;
import financeiro.conciliacao.model.OfxReader;
import financeiro.conciliacao.servico.AcessoConciliacaoBancaria;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public final class SincronizacaoBancariaUI {
    /**
     * Static, so the one-job limit covers every instance; it is claimed in executar and released
     * in both completion handlers.
     */
    private static final AtomicBoolean OCUPADO = new AtomicBoolean();
    private final SincronizacaoInter servico = new SincronizacaoInter();
    private final Button botao; private final Label status, saldo; private final Runnable atualizar;
    /**
     * pedidoSaldo numbers balance requests, and only the latest one may write the balance label.
     */
    private final Supplier<String> contaSelecionada; private long pedidoSaldo;
    public SincronizacaoBancariaUI(Button botao, Label status, Label saldo,
            Supplier<String> contaSelecionada, Runnable atualizar) {
        this.botao = botao; this.status = status; this.saldo = saldo;
        this.contaSelecionada = contaSelecionada; this.atualizar = atualizar;
    }
    public void mostrarSaldoLocal() {
        long pedido = ++pedidoSaldo;
        String conta = contaSelecionada.get();
        Task<String> tarefa = new Task<>() {
            @Override protected String call() throws Exception { return servico.saldoLocal(conta); }
        };
        // Task handlers run on the FX thread. Example: if requests 3 and 4 overlap and request 3
        // finishes last, its text is dropped because the counter already reads 4.
        tarefa.setOnSucceeded(e -> { if (pedido == pedidoSaldo) saldo.setText(tarefa.getValue()); });
        tarefa.setOnFailed(e -> { if (pedido == pedidoSaldo) saldo.setText("Saldo local indisponível neste momento."); });
        Thread t = new Thread(tarefa, "saldo-local"); t.setDaemon(true); t.start();
    }

    /**
     * Null when the button is not in a scene, in which case dialogs and warnings open without an
     * owner.
     */
    private javafx.stage.Window owner() {
        return botao.getScene() == null ? null : botao.getScene().getWindow();
    }
    private record Opcao(ConexaoBancaria conexao, ConexaoBancaria.Conta conta) {
        @Override public String toString() { return conexao.banco() + " · " + conexao.descricao() + " — Ag. " + conta.agencia() + " · " + conta.numeroConta() + "-" + conta.digitoConta(); } }
    private record Local(Banco banco) {
        @Override public String toString() { return banco.getBanco() + " — Ag. " + banco.getAgencia() + " · " + banco.getConta(); } }
    /**
     * Matches only when both sides are present and all three of these agree after
     * SincronizacaoInter's normalization: the bank code, the account number with its digit
     * appended, and the agency. Any connection other than INTER is compared against code 33.
     */
    private static boolean corresponde(Local local, Opcao remota) {
        if (local == null || remota == null) return false;
        String banco = remota.conexao().banco();
        // Código local 77 para Inter, 33 para Santander
        return SincronizacaoInter.normalizar(local.banco().getCodBanco())
                .equals(banco.equals("INTER") ? "77" : "33")
                && SincronizacaoInter.normalizar(local.banco().getConta())
                .equals(SincronizacaoInter.normalizar(remota.conta().numeroConta() + remota.conta().digitoConta()))
                && SincronizacaoInter.agencia(banco, local.banco().getAgencia())
                .equals(SincronizacaoInter.agencia(banco, remota.conta().agencia()));
    }
    /**
     * Everything the dialog needs, loaded off the FX thread; sugestoes and vinculos are keyed by
     * local bank id.
     */
    private record Opcoes(List<Opcao> remotas, List<Local> locais,
            Map<Integer, LocalDate> sugestoes, Map<Integer, SincronizacaoInter.Vinculo> vinculos) { }

    public void manual() {
        executar("Consultando contas disponíveis…", () -> {
            ApiBancariaClient api = new ApiBancariaClient(); ApiBancariaClient.Status estado = api.status();
            if (!estado.podeConfigurar()) throw new IllegalArgumentException(estado.mensagem());
            List<Opcao> remotas = new ArrayList<>();
            // Keeps only active production connections of the two supported banks, and only their
            // active accounts.
            for (var c : api.conexoes()) if (Set.of("INTER", "SANTANDER").contains(c.banco()) && c.ambiente().equals("PRODUCAO") && c.status().equals("ATIVA"))
                for (var conta : c.contas()) if (conta.ativa()) remotas.add(new Opcao(c, conta));
            // Local accounts are narrowed to the normalized codes 77 and 33, the same codes that
            // corresponde checks.
            List<Local> locais = new BancoDAO().listarBancos(1).stream()
                    .filter(b -> Set.of("77", "33").contains(SincronizacaoInter.normalizar(b.getCodBanco())))
                    .map(Local::new).toList();
            Map<Integer, LocalDate> sugestoes = new HashMap<>();
            // One suggested start date per local account is computed here, so the dialog's
            // listener can fill the start date without blocking.
            for (Local l : locais) sugestoes.put(l.banco().getId(), servico.sugestao(l.banco().getId()));
            Map<Integer, SincronizacaoInter.Vinculo> vinculos = new HashMap<>();
            // Saved links are indexed by local bank id; if an id repeats, the last link wins.
            for (SincronizacaoInter.Vinculo v : servico.vinculos()) vinculos.put(v.banco(), v);
            return new Opcoes(remotas, locais, sugestoes, vinculos);
        }, this::escolher);
    }

    private void escolher(Opcoes opcoes) {
        // With nothing to pair on either side, the dialog is not shown and the status says what to
        // set up.
        if (opcoes.remotas().isEmpty() || opcoes.locais().isEmpty()) {
            status.setText("Configure uma conexão Inter ou Santander em produção e cadastre a conta local antes de sincronizar.");
            return;
        }
        Dialog<ButtonType> d = new Dialog<>(); if (owner() != null) d.initOwner(owner());
        d.setTitle("Sincronizar extrato"); d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        var remota = new ComboBox<Opcao>(); remota.getItems().setAll(opcoes.remotas());
        remota.getSelectionModel().selectFirst(); remota.setMaxWidth(Double.MAX_VALUE);
        var local = new ComboBox<Local>(); local.getItems().setAll(opcoes.locais());
        local.getSelectionModel().selectFirst(); local.setMaxWidth(Double.MAX_VALUE);
        // The defaults cover the last 30 days up to today; the start date is then replaced by the
        // suggestion for the chosen account.
        var inicio = new DatePicker(LocalDate.now().minusDays(30)); var fim = new DatePicker(LocalDate.now());
        CheckBox auto = new CheckBox("Atualizar automaticamente ao abrir Despesas"); auto.setSelected(true);
        Label aviso = new Label("Escolha a conta já usada pelo OFX. Cada dia mantém sua origem: dias do OFX não recebem movimentos da API. A conta passa a aceitar somente importações, preservando pagamentos e conciliações.");
        aviso.setWrapText(true);
        var g = new GridPane(); g.setHgap(12); g.setVgap(12); g.setPadding(new Insets(30, 20, 20, 20));
        g.setPrefWidth(650); g.add(aviso, 0, 0, 2, 1); g.addRow(1, new Label("Conexão no servidor"), remota);
        g.addRow(2, new Label("Conta no ERP"), local); g.addRow(3, new Label("Data inicial"), inicio);
        g.addRow(4, new Label("Data final"), fim); g.add(auto, 0, 5, 2, 1); d.getDialogPane().setContent(g);
        // On a new local choice, this loads the suggested start date and restores the saved auto
        // flag, defaulting to on. It then selects the saved remote account, or else the first
        // remote account that corresponde accepts.
        local.valueProperty().addListener((obs, atual, novo) -> {
            if (novo == null) return;
            inicio.setValue(opcoes.sugestoes().get(novo.banco().getId()));
            var salvo = opcoes.vinculos().get(novo.banco().getId());
            auto.setSelected(salvo == null || salvo.automatico());
            if (salvo != null) remota.getItems().stream().filter(r -> r.conta().id().equals(salvo.conta())).findFirst().ifPresent(remota::setValue);
            else remota.getItems().stream().filter(r -> corresponde(novo, r)).findFirst().ifPresent(remota::setValue);
        });
        // In the reverse direction, picking a remote account selects the first matching local
        // account.
        remota.valueProperty().addListener((obs, atual, novo) -> local.getItems().stream()
                .filter(l -> corresponde(l, novo)).findFirst().ifPresent(local::setValue));
        // selectFirst ran before the listeners were attached, so the first account's link and
        // start date are applied here by hand.
        var salvoInicial = opcoes.vinculos().get(local.getValue().banco().getId());
        if (salvoInicial != null) {
            auto.setSelected(salvoInicial.automatico());
            remota.getItems().stream().filter(r -> r.conta().id().equals(salvoInicial.conta()))
                    .findFirst().ifPresent(remota::setValue);
        }
        inicio.setValue(opcoes.sugestoes().get(local.getValue().banco().getId()));
        // Preselects the local account named by the screen's current selection; if that is a
        // different account, the listener above updates the other fields.
        local.getItems().stream().filter(l -> l.banco().getBanco().equals(contaSelecionada.get()))
                .findFirst().ifPresent(local::setValue);
        // The filter consumes the OK action on invalid input, which keeps the dialog open while
        // the notice label shows the reason.
        d.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            if (!corresponde(local.getValue(), remota.getValue())) {
                aviso.setText("A conexão no servidor e a conta no ERP devem ser do mesmo banco, agência e conta.");
                e.consume();
            } else if (inicio.getValue() == null || fim.getValue() == null
                    || inicio.getValue().isAfter(fim.getValue()) || fim.getValue().isAfter(LocalDate.now())) {
                aviso.setText("Informe datas válidas, com data final até hoje."); e.consume();
            }
        });
        // Anything other than OK, including closing the window, ends here without saving.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        var v = new SincronizacaoInter.Vinculo(local.getValue().banco().getId(), remota.getValue().conta().id(),
                inicio.getValue(), auto.isSelected(), remota.getValue().conexao().banco());
        // Linking and importing are two jobs in sequence. The import starts from the link job's
        // success handler, after OCUPADO has been released.
        executar("Vinculando a conta…", () -> { servico.configurar(v); return v; },
                salvo -> importar(salvo, inicio.getValue(), fim.getValue()));
    }
    private void importar(SincronizacaoInter.Vinculo v, LocalDate inicio, LocalDate fim) {
        // Unlike the automatic path, this passes the chosen start date, and the fourth argument is
        // false.
        executar("Recebendo extrato bancário… Aguarde; consultas podem ter pausas para respeitar o limite do banco.",
                () -> servico.sincronizar(v, inicio, fim, false, Map.of()), this::concluido);
    }
    public void automatico() {
        if (!Modulos.podeUsarConciliacaoBancaria()) return;
        mostrarSaldoLocal();
        // Starts the chain at index 0 with all counters at zero once the saved links are loaded.
        executar("Verificando atualização de extratos…", servico::vinculos, lista -> automatico(lista, 0, 0, 0, 0));
    }
    /**
     * Handles the links one by one, with each job's success handler moving to the next index,
     * because executar refuses a job while another is running. The counters accumulate along the
     * chain.
     */
    private void automatico(List<SincronizacaoInter.Vinculo> lista, int indice, int novos,
            int diasOfx, int saldosFalhos) {
        if (!Modulos.podeUsarConciliacaoBancaria()) return;
        // Example: two links that bring 3 and 0 new movements, 1 OFX day, and one queried link
        // whose balance failed produce "3 novo(s) movimento(s); 1 dia(s) mantido(s) pelo OFX.
        // Saldo não atualizado em 1 conta(s)."
        if (indice >= lista.size()) {
            status.setText(novos + " novo(s) movimento(s); " + diasOfx + " dia(s) mantido(s) pelo OFX."
                    + (saldosFalhos > 0 ? " Saldo não atualizado em " + saldosFalhos + " conta(s)." : ""));
            // Only atualizar depends on novos; mostrarSaldoLocal and the return always run.
            if (novos > 0) atualizar.run(); mostrarSaldoLocal(); return;
        }
        SincronizacaoInter.Vinculo v = lista.get(indice);
        // A link with automatic update turned off is skipped by recursing directly, without
        // starting a background job.
        if (!v.automatico()) { automatico(lista, indice + 1, novos, diasOfx, saldosFalhos); return; }
        // Passes a null start date with today as the end, leaving the start date to sincronizar.
        executar("Atualizando extrato bancário… Aguarde; consultas podem ter pausas para respeitar o limite do banco.",
                () -> servico.sincronizar(v, null, LocalDate.now(), true, Map.of()), r -> {
            if (r.novos() > 0) atualizar.run();
            // A link counts as a balance failure only if it queried and the balance was not
            // updated. If one step fails, executar's failure handler ends the chain and no summary
            // is shown.
            automatico(lista, indice + 1, novos + r.novos(), diasOfx + r.diasIgnorados(),
                    saldosFalhos + (r.consultou() && !r.saldoAtualizado() ? 1 : 0));
        });
    }
    private void concluido(SincronizacaoInter.Resultado r) {
        // Already-registered equals received minus new; for example, 10 received with 4 new shows
        // 6.
        status.setText(r.novos() + " novo(s); " + (r.recebidos() - r.novos()) + " já registrado(s); "
                + r.diasIgnorados() + " dia(s) mantido(s) pelo OFX. "
                + (r.saldoAtualizado() ? "Saldo bancário atualizado." : "Saldo bancário não atualizado nesta consulta."));
        // Unlike the automatic chain, a manual import refreshes even when nothing new arrived.
        atualizar.run(); mostrarSaldoLocal();
    }
    public void ofx(String arquivo) {
        // The file is read inside the job, so a read error reaches executar's failure handler.
        executar("Importando OFX…", () -> new OfxDAO().importar(OfxReader.lerArquivo(arquivo)), r -> {
            status.setText("OFX: " + r.novos() + " novo(s); " + r.ignorados() + " ignorado(s) em "
                    + r.diasIgnorados() + " dia(s) controlado(s) pela API.");
            atualizar.run();
            mostrarSaldoLocal();
        });
    }
    /**
     * Runs trabalho on a worker thread and hands its result to sucesso on the FX thread; a refused
     * job runs nothing and fires no callback.
     */
    private <T> void executar(String mensagem, java.util.concurrent.Callable<T> trabalho, java.util.function.Consumer<T> sucesso) {
        // When avisarSeInativo returns true, the job is dropped before the busy flag is claimed.
        if (AcessoConciliacaoBancaria.avisarSeInativo(owner())) return;
        // compareAndSet checks and claims the flag in one step, so two quick clicks cannot both
        // start a job.
        if (!OCUPADO.compareAndSet(false, true)) { status.setText("Já existe uma importação em andamento. Aguarde."); return; }
        botao.setDisable(true); status.setText(mensagem);
        Task<T> task = new Task<>() {
            // The subscription is checked again on the worker thread, and an exception from that
            // check goes to the failure handler.
            @Override protected T call() throws Exception { AcessoConciliacaoBancaria.exigirAssinatura(); return trabalho.call(); }
        };
        // The flag and the button are released before sucesso runs, so a success handler can start
        // the next job.
        task.setOnSucceeded(e -> { OCUPADO.set(false); botao.setDisable(false); sucesso.accept(task.getValue()); });
        task.setOnFailed(e -> {
            OCUPADO.set(false); botao.setDisable(false); Throwable erro = task.getException();
            // ApiBancariaClient.Falha and the two argument and state exceptions show their own
            // message; any other error shows the generic text.
            status.setText(erro instanceof ApiBancariaClient.Falha
                    || erro instanceof IllegalArgumentException
                    || erro instanceof IllegalStateException
                    ? erro.getMessage()
                    : "Não foi possível concluir a importação. Os dados locais foram preservados. "
                    + "Confira conexão, migração e se outra estação está importando.");
        });
        // Daemon, so a job still running does not keep the application from exiting.
        Thread t = new Thread(task, "sincronizacao-extrato"); t.setDaemon(true); t.start();
    }
}
