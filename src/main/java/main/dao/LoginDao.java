/*
 * Keeps installation settings, terminals, module flags, license codes and staff logins in the
 * local database, and copies the values it reads into static holders such as
 * LoginParametrosStatic, Modulos and the context classes. Single settings live as rows of
 * inf_versao keyed by id_versao, usually written by updating the row and inserting it when the
 * update reaches nothing. The first-install flow runs codigoInstalacaoValidacao first, then either
 * ativarSistemaPrimeiraInstalacao or cancelarInstalacaoInicial, and the instalacaoPendente field
 * links these calls. At startup, setPlanoPosPago has to run before prazoValidacao, which can in
 * turn query the central client database. The session runs from acessar, which opens the access
 * log and marks the terminal, to fechar, which closes the log and frees the terminal.
 */
package main.dao;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.objetos.FormularioObjeto;
import administrativo.versaogratuita.service.VersaoGratuitaService;

import ajuste.AjusteContext;

import cadastro.CadastroContext;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;
import conexao.config.ArquivoConfiguracao;
import conexao.diagnostico.DiagnosticoInicializacao;

import core.licenca.CodigoValidacao;
import core.model.AppContext;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;
import core.model.ValidacaoStatus;
import core.permissao.Modulos;
import core.permissao.Permissao;
import core.util.VersaoComparador;

import financeiro.boleto.service.AgendadorBoletos;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import main.model.LoginParametrosStatic;
import main.performance.LoginPerformance;
import main.permissao.TelaPrincipalPermissaoMapper;
import main.service.LoginSevice;

import operacional.OperacionalContext;
import operacional.caixa.model.StatusCaixa;

import welvivio.WelvivioContext;

/**
 * Holds one piece of instance state, instalacaoPendente; codigoInstalacaoValidacao and
 * cancelarInstalacaoInicial are synchronized on the instance so one of them can't run while the
 * other is reading or setting that field.
 */
public class LoginDao {

    /**
     * id_versao of the inf_versao row that stores the budget title; salvarTituloOrcamento writes
     * it with obs set to 'titulo_orcamento'.
     */
    public static final int ID_TITULO_ORCAMENTO = 1367447;

    /**
     * Set only after codigoInstalacaoValidacao commits. It keeps the code that was inserted and
     * snapshots of rows 1240 and 16102024 as they were before. It is cleared by a successful
     * cancel or by ativarSistemaPrimeiraInstalacao, so null means there is nothing to undo.
     */
    private InstalacaoPendente instalacaoPendente;

    /**
     * Snapshot of one inf_versao row. When existe is false the row was absent and the other parts
     * are null. A null versao means the column held SQL NULL, which is kept apart from 0 so it can
     * be restored exactly.
     */
    private record RegistroInfVersao(boolean existe, Integer versao, String informacao, String obs) {
    }

    /**
     * Everything cancelarInstalacaoInicial needs to undo one first-install attempt: the validation
     * code to delete and the two rows to put back.
     */
    private record InstalacaoPendente(
            String codigoValidacao,
            RegistroInfVersao idSistemaAnterior,
            RegistroInfVersao senhaAnterior) {
    }

    /**
     * Makes sure row 1367445 exists, adding it with only its key when the lookup finds nothing,
     * and then stores the title in informacao through a bound parameter.
     */
    public void setacrescimo(String tituloAcrescimo) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 1367445");
            if (!cx.rs.next()) {
                cx.codSQLExepion("insert into inf_versao (id_versao) values (1367445);");
            }
            try (PreparedStatement ps = cx.conexao_2.prepareStatement("update inf_versao set informacao = ? where id_versao  = 1367445")) {
                ps.setString(1, tituloAcrescimo);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Opens its own connection and hands it to the static helper. Callers that already hold a
     * connection call salvarTituloOrcamento directly.
     */
    public void setTituloOrcamento(String tituloOrcamento) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            salvarTituloOrcamento(cx.conexao_2, tituloOrcamento);
        }
    }

    /**
     * Update-first upsert of the budget title. For example, the first call with "ORC" updates 0
     * rows and inserts (1367447, 0, 'ORC', 'titulo_orcamento'). Later calls update 1 row and stop
     * there.
     */
    static void salvarTituloOrcamento(Connection conexao, String tituloOrcamento) throws SQLException {
        int atualizados;
        try (PreparedStatement ps = conexao.prepareStatement("""
                UPDATE inf_versao
                   SET informacao = ?, obs = 'titulo_orcamento'
                 WHERE id_versao = ?
                """)) {
            ps.setString(1, tituloOrcamento);
            ps.setInt(2, ID_TITULO_ORCAMENTO);
            atualizados = ps.executeUpdate();
        }
        // A row already existed and now holds the new title, so the insert must not run; running
        // it would create a second row with the same key.
        if (atualizados > 0) {
            return;
        }
        try (PreparedStatement ps = conexao.prepareStatement("""
                INSERT INTO inf_versao (id_versao, versao, informacao, obs)
                VALUES (?, 0, ?, 'titulo_orcamento')
                """)) {
            ps.setInt(1, ID_TITULO_ORCAMENTO);
            ps.setString(2, tituloOrcamento);
            ps.executeUpdate();
        }
    }

    /**
     * Update only, with no insert. If no row has id_versao 367445 the call changes nothing.
     */
    public void setEstoqueTrue() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("update inf_versao set versao = 1 where id_versao =  367445;");
        }
    }

    /**
     * Creates row 1367446 when it is missing, then writes the BigDecimal's toString text into
     * informacao. A value built as 2.50 is stored as '2.50', keeping its scale.
     */
    public void settaxa(BigDecimal taxaBD) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 1367446");
            if (!cx.rs.next()) {
                cx.codSQLExepion("insert into inf_versao (id_versao) values (1367446);");
            }
            cx.codSQLExepion("update inf_versao set informacao = '" + taxaBD + "' where id_versao  = 1367446;");
        }
    }

    /**
     * Creates row 4550456 when missing and writes the series text into it. An empty string then
     * deletes the row, so the net effect of an empty value is no row at all. A null value throws
     * on length() after the update has already run.
     */
    public void setserienf(String complem) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 4550456");
            if (!cx.rs.next()) {
                cx.codSQLExepion("insert into inf_versao (id_versao) values (4550456);");
            }
            try (PreparedStatement ps = cx.conexao_2.prepareStatement("update inf_versao set informacao = ? where id_versao  = 4550456")) {
                ps.setString(1, complem);
                ps.executeUpdate();
            }
            if (complem.length() <= 0) {
                cx.codSQLExepion("delete from inf_versao where id_versao  = 4550456;");
            }
        }
    }

    /**
     * A missing row is first created with '9.3' and then overwritten with the given text.
     * versaosistema reads the same row and falls back to '9.3' itself.
     */
    public void setPostgres(String versao) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 45648;");
            if (!cx.rs.next()) {
                cx.codSQLExepion("insert into inf_versao (id_versao, informacao) values (45648, '9.3');");
            }
            try (PreparedStatement ps = cx.conexao_2.prepareStatement("update inf_versao set informacao = ? where id_versao  = 45648")) {
                ps.setString(1, versao);
                ps.executeUpdate();
            }
        }

    }

    /**
     * Report for use after login: it takes the system ID from LoginParametrosStatic and may insert
     * the SQL version row.
     */
    public String versaosistema() throws Exception {
        return versaosistema(false);
    }

    /**
     * Report for use before login: it checks the database connection, reads the ID from row 1240
     * and writes nothing.
     */
    public String versaosistemaAntesDoLogin() throws Exception {
        return versaosistema(true);
    }

    /**
     * Builds the plain-text information report by joining values from several sources. The ID
     * comes from the static holder or from row 1240. The program version comes from versao.conf.
     * The Postgres and SQL versions come from inf_versao. It then adds one line per tbl_machine
     * terminal and one line per module from tbl_modulos.
     */
    private String versaosistema(boolean antesDoLogin) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            String idSistema = LoginParametrosStatic.idSistema;

            if (antesDoLogin) {
                ArquivoConfiguracao.validarBancoConectado(cx.conexao_2);
                // Shown in the report when row 1240 does not exist.
                idSistema = "Não informado";

                cx.codSQLExepion("select informacao from inf_versao where id_versao = 1240");

                if (cx.rs.next()) {
                    idSistema = cx.rs.getString("informacao");
                }
            }
            int versaoAtSistema = 0;

            int versaoAtLib;
            // The file sits under the C: drive in the folder named by AppContext.localInstalacao.
            // Its first line is the version text, reduced to its leading number by
            // VersaoComparador.primeiroNumero. Its second and third lines must parse as integers,
            // or Integer.valueOf throws NumberFormatException and no report is produced.
            FileReader arq1 = new FileReader("C:\\" + AppContext.localInstalacao + "\\versao.conf");

            BufferedReader lerArq1 = new BufferedReader(arq1);
            String versaoSistemaTexto = lerArq1.readLine();
            versaoAtSistema = VersaoComparador.primeiroNumero(versaoSistemaTexto);
            Integer.valueOf(lerArq1.readLine());
            versaoAtLib = Integer.valueOf(lerArq1.readLine());

            String versaoAtSQL = "";

            // Row 48116 keeps the SQL version in its versao column. After login a missing row is
            // created with versao 80, but this report still shows an empty SQL version because the
            // value is not read again.
            cx.codSQLExepion("select * from inf_versao where id_versao = 48116");
            if (cx.rs.next()) {
                versaoAtSQL = cx.rs.getString("versao");
            } else if (!antesDoLogin) {
                cx.codSQLExepion("insert into inf_versao (id_versao, versao) values (48116,80)");
            }

            String versaoPostgres = "9.3";

            cx.codSQLExepion("select * from inf_versao where id_versao = 45648;");
            if (cx.rs.next()) {
                versaoPostgres = cx.rs.getString("informacao");
            }

            int maq = 0;
            String obs = "";
            cx.codSQLExepion("select * from tbl_maquina order by id_maquina");
            while (cx.rs.next()) {
                maq++;
                String ip = cx.rs.getString("ip");
                if (cx.rs.getInt("id_maquina") == 1) {
                    ip = "localhost";
                }
                obs = obs + "Máquina" + cx.rs.getString("id_maquina") + ": " + ip + " NFCe Série:" + cx.rs.getString("serie") + " Número:" + cx.rs.getString("numero") + "\n";
            }
            String modulos = "";
            // Takes ids 1 to 8 and 10. Id 10 is labelled 'IA' when its name is 'IA', or when the
            // name is blank and the module is not active, so the reserved IA slot shows up even
            // before it has a name.
            cx.codSQLExepion(
                    "SELECT CASE WHEN id=10 AND (nome='IA' OR (btrim(coalesce(nome,''))='' AND ativo IS NOT TRUE)) THEN 'IA' ELSE nome END AS nome, ativo FROM tbl_modulos WHERE id < 9 OR id=10 ORDER BY id ASC");
            // The listing stops at the first row with an empty name, so modules after that row are
            // left out of the report.
            while (cx.rs.next() && !cx.rs.getString("nome").equals("")) {
                modulos = modulos + cx.rs.getString("nome") + ": " + cx.rs.getBoolean("ativo") + "\n";
            }

            // Before login the due date is replaced by a fixed placeholder instead of
            // LoginParametrosStatic.infDataValidacao. Module lines are upper-cased as the last
            // step.
            String retorno = "ID:         " + idSistema + "\n ---------------------------------------------------------------------\n"
                    + "Vencimento: " + (antesDoLogin ? "Ainda não verificado nesta abertura" : LoginParametrosStatic.infDataValidacao) + "\n\n"
                    + "PCs:        " + maq + "\n" + obs + "-----------------------------------------------------------------------\n"
                    + "Versão  :   " + versaoAtSistema
                    + "\nPostgres:   " + versaoPostgres
                    + "\nVersão SQL: " + versaoAtSQL
                    + "\n ---------------------------------------------------------------------\n" + modulos.toUpperCase();
            return retorno;
        }

    }

    /**
     * Empties the clock-check table. The next horacerta call then finds no row, stores now() and
     * returns true.
     */
    public void resethora() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("delete from tbl_horacerta");
        }
    }

    /**
     * Frees every terminal, so verificarSeJaEstaLogado finds no employee logged in anywhere until
     * the next login marks a terminal again.
     */
    public void resetlogin() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("update tbl_maquina set id_funcionario = null");
        }
    }

    /**
     * Adds the next terminal with id one above the highest, or 1 when the table is empty. The new
     * row gets serie equal to the id and seriecont equal to "5" followed by the id. For example,
     * with terminals 1 and 2 the new row is id 3, serie 3, seriecont 53, and both numbers start at
     * 1. Returns the new id.
     */
    public int addmaquina() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            ArquivoConfiguracao.validarBancoConectado(cx.conexao_2);

            int x = 1;
            cx.codSQLExepion("select * from tbl_maquina order by id_maquina desc");
            if (cx.rs.next()) {
                x = cx.rs.getInt("id_maquina");
                x++;
            }
            cx.codSQLExepion("insert into tbl_maquina (id_maquina, serie, numero, seriecont, numerocont) values (" + x + "," + x + ",1,5" + x + ",1)");
            return x;
        }
    }

    /**
     * Removes the highest-numbered terminal but never terminal 1. Returns the id it looked at, so
     * a result of 1 means nothing was deleted.
     */
    public int delmaquina() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            ArquivoConfiguracao.validarBancoConectado(cx.conexao_2);

            int x = 1;
            cx.codSQLExepion("select * from tbl_maquina order by id_maquina desc");
            if (cx.rs.next()) {
                x = cx.rs.getInt("id_maquina");
            }
            if (x != 1) {
                cx.codSQLExepion("delete from tbl_maquina  where id_maquina = " + x);
            }

            return x;
        }
    }

    /**
     * Sets only negative stock quantities to zero and leaves positive ones as they are.
     */
    public void zerarestoque() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {

            cx.codSQLExepion("update tbl_controleestoque set quantidade = 0 where quantidade<0");
        }
    }

    /**
     * Sets every stock quantity to zero, with no condition.
     */
    public void zerarestoquex() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {

            cx.codSQLExepion("update tbl_controleestoque set quantidade = 0");
        }
    }

    /**
     * Update only, on rows 777 and 1240. setModulos reads versao 3 on row 777 as the legacy flag
     * for NOTA FISCAL plus WELVIVIO when obs is null. prazoValidacao sets the trial flag only when
     * row 1240 has versao 0.
     */
    public void setultimate() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("update inf_versao set versao = 3 where id_versao = 777");
            cx.codSQLExepion("update inf_versao set versao = 1 where id_versao = 1240");
        }
    }

    /**
     * Only the presence of row 4651652 carries meaning here, because the text itself is never
     * stored. A non-empty argument makes sure the row exists. An empty one removes it.
     */
    public void setLimiteFixoCad(String complem) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 4651652");
            if (!cx.rs.next()) {
                cx.codSQLExepion("insert into inf_versao (id_versao) values (4651652);");
            }
            if (complem.length() <= 0) {
                cx.codSQLExepion("delete from inf_versao where id_versao  = 4651652;");
            }
        }
    }

    /**
     * Fails with "Terminal não encontrado" for an unknown id. Otherwise it clears that terminal's
     * IP, and setTrocarTerminal and the report then see it as having none.
     */
    public void setResetTerminal(int terminalInt) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("SELECT * FROM tbl_maquina WHERE id_maquina = " + terminalInt);
            if (!cx.rs.next()) {
                throw new Exception("Terminal não encontrado");
            }

            cx.codSQLExepion("UPDATE tbl_maquina SET ip = null WHERE id_maquina = " + terminalInt);

        }
    }

    /**
     * The cash register counts as open when the logged employee has any tbl_fluxocx row with
     * status 2. It relies on SessaoAplicacao.idFunc, so it has to run after the session is set up,
     * as acessar does.
     */
    public StatusCaixa caixaAbertoOuFechado() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("select * from tbl_fluxocx where id_funcionario = ? and status = 2");
            ps.setInt(1, SessaoAplicacao.idFunc);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return StatusCaixa.ABERTO;
            } else {
                return StatusCaixa.FECHADO;
            }

        }
    }

    /**
     * Guards against a clock set backwards. It subtracts two hours from the stored moment and
     * requires the current time to be later than that. With a stored 10:00, a clock at 09:30
     * passes (08:00 is earlier) and the stored time is moved to now. With a stored 12:00, 09:30
     * fails (10:00 is not earlier) and false is returned without updating.
     */
    public boolean horacerta() {
        try {
            try (ConexaoBD cx = new ConexaoBD()) {
                cx.codSQL("select dia-interval '2 hour' as x from tbl_horacerta");
                if (!cx.rs.next()) {
                    cx.codSQL("insert into tbl_horacerta (dia) values (now())");
                } else {
                    Date time = cx.rs.getTimestamp("x");
                    Date timeNow = new Date();
                    if (!timeNow.after(time)) {
                        System.err.println("Horario errado");
                        return false;
                    }
                    cx.codSQL("update tbl_horacerta set dia = now()");
                }
            }
        } catch (Exception e) { //se caso não achar a tabela ou campo
        }
        return true;
    }

    /**
     * Runs only on a fresh install, when tbl_validacao is empty. In one transaction it snapshots
     * rows 1240 and 16102024, writes a new system ID into row 1240 with versao 0, and inserts a
     * validation code generated for ten days ahead. It returns true only after the commit. It
     * returns false when a code already exists or when any step failed, in which case the error is
     * logged.
     */
    public synchronized boolean codigoInstalacaoValidacao() {
        try (Connection con = new ConexaoBD().conexao_2) {
            boolean existe;
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT 1 FROM tbl_validacao LIMIT 1");
                 ResultSet rs = ps.executeQuery()) {
                existe = rs.next();
            }
            if (existe) {
                return false;
            }
            // The previous autocommit mode is saved so the shared connection is handed back the
            // way it was found, both after commit and after rollback.
            boolean autocommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                // Snapshots are taken before any write so cancelarInstalacaoInicial can restore
                // the exact earlier values, including the case where a row was absent.
                RegistroInfVersao idSistemaAnterior = carregarRegistroInfVersao(con, 1240);
                RegistroInfVersao senhaAnterior = carregarRegistroInfVersao(con, 16102024);

                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("ddMMyyyy");
                String hoje = LocalDate.now().format(fmt);
                // The ID is today's date as ddMMyyyy followed by six zero-padded random digits. A
                // draw of 4217 gives the suffix 004217, so the ID is always 14 characters.
                int rnd = ThreadLocalRandom.current().nextInt(1_000_000);
                String sufixo = String.format("%06d", rnd);
                LoginParametrosStatic.idSistema = hoje + sufixo;
                OperacionalContext.idSistema = LoginParametrosStatic.idSistema;
                AdministrativoContext.idSistema = LoginParametrosStatic.idSistema;
                WelvivioContext.idSistema = LoginParametrosStatic.idSistema;
                try (PreparedStatement ps = con.prepareStatement(
                        "UPDATE inf_versao SET versao = 0, informacao = ?, obs = 'chave do sistema' WHERE id_versao = 1240")) {
                    ps.setString(1, LoginParametrosStatic.idSistema);
                    if (ps.executeUpdate() == 0) {
                        try (PreparedStatement insert = con.prepareStatement(
                                "INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (1240, 0, ?, 'chave do sistema')")) {
                            insert.setString(1, LoginParametrosStatic.idSistema);
                            insert.executeUpdate();
                        }
                    }
                }

                CodigoValidacao cod = new CodigoValidacao();
                // The expiry is passed in the same ddMMyyyy form. prazoValidacao later reads the
                // first eight characters of the newest code as day, month and year.
                String dataFutura = LocalDate.now().plusDays(10).format(fmt);
                String codigo = cod.gerarCodigo(dataFutura);
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO tbl_validacao (codigo) VALUES (?)")) {
                    ps.setString(1, codigo);
                    ps.executeUpdate();
                }
                // The pending record is stored only after a successful commit, so a cancel can
                // never undo rows that were rolled back.
                con.commit();
                con.setAutoCommit(autocommit);
                instalacaoPendente = new InstalacaoPendente(codigo, idSistemaAnterior, senhaAnterior);
                return true;
            } catch (Exception e) {
                // Rolls back, restores autocommit and rethrows. The outer catch logs the error and
                // the method returns false.
                con.rollback();
                con.setAutoCommit(autocommit);
                throw e;
            }

        } catch (Exception e) {
            System.err.println("Erro código instalação: " + e.getMessage());
        }
        return false;
    }

    /**
     * Undoes a committed first-install attempt. It deletes the code that was inserted and puts
     * rows 1240 and 16102024 back as they were. It does nothing when no attempt is pending. The
     * field is cleared only after commit, so a failed cancel stays pending and can be retried.
     */
    public synchronized void cancelarInstalacaoInicial() {
        InstalacaoPendente pendente = instalacaoPendente;
        if (pendente == null) {
            return;
        }

        try (Connection con = new ConexaoBD().conexao_2) {
            boolean autocommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                excluirValidacaoTemporaria(con, pendente.codigoValidacao());
                restaurarRegistroInfVersao(con, 1240, pendente.idSistemaAnterior());
                restaurarRegistroInfVersao(con, 16102024, pendente.senhaAnterior());
                con.commit();
                instalacaoPendente = null;
            } catch (Exception e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(autocommit);
            }
        } catch (Exception e) {
            System.err.println("Erro ao cancelar instalacao inicial: " + e.getMessage());
        }
    }

    /**
     * Reads one inf_versao row into a snapshot. wasNull is checked after getInt because getInt
     * returns 0 for SQL NULL, and without the check a NULL versao would be restored as 0.
     */
    private RegistroInfVersao carregarRegistroInfVersao(Connection con, int idVersao) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT versao, informacao, obs FROM inf_versao WHERE id_versao = ?")) {
            ps.setInt(1, idVersao);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return new RegistroInfVersao(false, null, null, null);
                }
                int versao = rs.getInt("versao");
                Integer versaoAnterior = rs.wasNull() ? null : versao;
                return new RegistroInfVersao(true, versaoAnterior, rs.getString("informacao"), rs.getString("obs"));
            }
        }
    }

    /**
     * Removes exactly one row carrying the code, even when several rows share it. Postgres's ctid
     * picks a single physical row: the newest by datahora, with rows that have no datahora ranked
     * last and ctid breaking ties.
     */
    private void excluirValidacaoTemporaria(Connection con, String codigo) throws SQLException {
        String sql = """
                WITH temporaria AS (
                    SELECT ctid
                      FROM tbl_validacao
                     WHERE codigo = ?
                     ORDER BY datahora DESC NULLS LAST, ctid DESC
                     LIMIT 1
                )
                DELETE FROM tbl_validacao validacao
                 USING temporaria
                 WHERE validacao.ctid = temporaria.ctid
                """;
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, codigo);
            ps.executeUpdate();
        }
    }

    /**
     * When the row was absent before, it is deleted. Otherwise it is updated back to its saved
     * values, and inserted again if the update finds no row because it was removed in the
     * meantime.
     */
    private void restaurarRegistroInfVersao(Connection con, int idVersao, RegistroInfVersao anterior) throws SQLException {
        if (!anterior.existe()) {
            try (PreparedStatement ps = con.prepareStatement(
                    "DELETE FROM inf_versao WHERE id_versao = ?")) {
                ps.setInt(1, idVersao);
                ps.executeUpdate();
            }
            return;
        }

        try (PreparedStatement ps = con.prepareStatement("""
                UPDATE inf_versao
                   SET versao = ?, informacao = ?, obs = ?
                 WHERE id_versao = ?
                """)) {
            if (anterior.versao() == null) {
                ps.setNull(1, java.sql.Types.INTEGER);
            } else {
                ps.setInt(1, anterior.versao());
            }
            ps.setString(2, anterior.informacao());
            ps.setString(3, anterior.obs());
            ps.setInt(4, idVersao);
            if (ps.executeUpdate() > 0) {
                return;
            }
        }

        try (PreparedStatement ps = con.prepareStatement("""
                INSERT INTO inf_versao (id_versao, versao, informacao, obs)
                VALUES (?, ?, ?, ?)
                """)) {
            ps.setInt(1, idVersao);
            if (anterior.versao() == null) {
                ps.setNull(2, java.sql.Types.INTEGER);
            } else {
                ps.setInt(2, anterior.versao());
            }
            ps.setString(3, anterior.informacao());
            ps.setString(4, anterior.obs());
            ps.executeUpdate();
        }
    }

    /**
     * Upserts the activation password into row 16102024, the row prazoValidacao loads it from. The
     * static copies are changed only after the database write succeeded, because an exception
     * skips those lines.
     */
    public void salvarSenhaFormularioAtivacao(String senha) throws Exception {
        boolean inseriu = false;
        try (Connection con = new ConexaoBD().conexao_2;
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE inf_versao SET informacao = ? WHERE id_versao = 16102024")) {
            ps.setString(1, senha);
            if (ps.executeUpdate() == 0) {
                try (PreparedStatement insert = con.prepareStatement(
                        "INSERT INTO inf_versao (id_versao, informacao) VALUES (16102024, ?)")) {
                    insert.setString(1, senha);
                    insert.executeUpdate();
                    inseriu = true;
                }
            }
        }
        LoginParametrosStatic.password = senha;
        AdministrativoContext.password = senha;
        System.out.println("[AtivacaoSistema] Senha de ativacao gravada em inf_versao 16102024. inseriu="
                + inseriu);
    }

    /**
     * A null form does nothing. In one transaction it writes the company data, stores the segment
     * in row 777, and re-reads that row to spread the business segment to the contexts. Any
     * failure rolls all three back and is rethrown.
     */
    public void salvarDadosEmpresaFormularioAtivacao(FormularioObjeto formulario) throws Exception {
        if (formulario == null) {
            return;
        }

        try (Connection con = new ConexaoBD().conexao_2) {
            boolean autocommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                salvarDadosEmpresaFormularioAtivacao(con, formulario);
                salvarSegmentoFormularioAtivacao(con, formulario.getSegmento());
                atualizarSegmentoNegocio(con);
                con.commit();
                con.setAutoCommit(autocommit);
            } catch (Exception e) {
                con.rollback();
                con.setAutoCommit(autocommit);
                throw e;
            }
        }
    }

    /**
     * The UPDATE has no WHERE clause, so it overwrites every row of tbl_dadosdaempresa. It inserts
     * only when the table is empty. The upper-cased name fills both razaosocial and fantasia, null
     * fields become empty strings, and the columns left over on insert get blanks and tributacao
     * 0.
     */
    private void salvarDadosEmpresaFormularioAtivacao(Connection con, FormularioObjeto formulario) throws SQLException {
        String nome = textoMaiusculo(formulario.getNome());
        String documento = texto(formulario.getCnpj());
        String uf = textoMaiusculo(formulario.getUf());
        String email = texto(formulario.getEmail());
        String telefone = texto(formulario.getTelefone());

        try (PreparedStatement ps = con.prepareStatement("""
                UPDATE tbl_dadosdaempresa
                   SET razaosocial = ?,
                       fantasia = ?,
                       cnpj = ?,
                       uf = ?,
                       email = ?,
                       tel1 = ?
                """)) {
            ps.setString(1, nome);
            ps.setString(2, nome);
            ps.setString(3, documento);
            ps.setString(4, uf);
            ps.setString(5, email);
            ps.setString(6, telefone);
            if (ps.executeUpdate() > 0) {
                return;
            }
        }

        try (PreparedStatement ps = con.prepareStatement("""
                INSERT INTO tbl_dadosdaempresa (
                    razaosocial, fantasia, ie, cnpj, endereco, bairro, cidade, cep, uf,
                    email, site, tel1, tel2, contato, contador, numero, complemento, cpf, tributacao
                ) VALUES (?, ?, '', ?, '', '', '', '', ?, ?, '', ?, '', '', '', '', '', '', 0)
                """)) {
            ps.setString(1, nome);
            ps.setString(2, nome);
            ps.setString(3, documento);
            ps.setString(4, uf);
            ps.setString(5, email);
            ps.setString(6, telefone);
            ps.executeUpdate();
        }
    }

    /**
     * Stores the segment number as text in informacao of row 777. A row created here has obs
     * 'modulo_ok', so the legacy branch in setModulos, which needs obs to be null, never runs for
     * it. The update path leaves obs as it is.
     */
    private void salvarSegmentoFormularioAtivacao(Connection con, int segmento) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE inf_versao SET informacao = ? WHERE id_versao = 777")) {
            ps.setString(1, String.valueOf(segmento));
            if (ps.executeUpdate() > 0) {
                return;
            }
        }

        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (777, 0, ?, 'modulo_ok')")) {
            ps.setString(1, String.valueOf(segmento));
            ps.executeUpdate();
        }
    }

    /**
     * Null becomes the empty string and other values are trimmed, so the SQL always receives a
     * non-null value.
     */
    private String texto(String valor) {
        return valor != null ? valor.trim() : "";
    }

    private String textoMaiusculo(String valor) {
        return texto(valor).toUpperCase();
    }

    /**
     * Marks module 1 active and sets the active and trial flags in memory, even when no row with
     * id 1 exists and zero rows are updated. It clears the pending install so a later cancel does
     * nothing.
     */
    public void ativarSistemaPrimeiraInstalacao() throws Exception {
        try (Connection con = new ConexaoBD().conexao_2;
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE tbl_modulos SET ativo = true, data_modificacao = now() WHERE id = 1")) {
            int linhas = ps.executeUpdate();
            System.out.println("[AtivacaoSistema] Modulo principal ativado localmente. linhasAtualizadas="
                    + linhas);
        }
        LoginParametrosStatic.teste15Dias = true;
        Modulos.setSISTEMAATIVO(true);
        instalacaoPendente = null;

    }

    /**
     * Sets the license status in LoginParametrosStatic and always returns true. An inactive system
     * gets status 0 and no trial. Otherwise it loads the system ID and the trial flag from row
     * 1240 and the password from row 16102024. It then reads a due date from the newest validation
     * code and derives the status from that date, possibly after asking the central database for a
     * newer code.
     */
    public boolean prazoValidacao(boolean horaCerta) {
        if (!Modulos.isSISTEMAATIVO()) {
            LoginParametrosStatic.teste15Dias = false;
            LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(0));
            return true;
        }
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 1240");
            if (cx.rs.next()) {
                LoginParametrosStatic.idSistema = cx.rs.getString("informacao");
                OperacionalContext.idSistema = LoginParametrosStatic.idSistema;
                AdministrativoContext.idSistema = LoginParametrosStatic.idSistema;
                WelvivioContext.idSistema = LoginParametrosStatic.idSistema;
                // The trial check is given true only when row 1240 has versao 0. That is the value
                // codigoInstalacaoValidacao writes, and the central lookup later changes it to 1.
                LoginParametrosStatic.teste15Dias = VersaoGratuitaService.isPeriodoTeste(cx.rs.getInt("versao") == 0);
            } else {
                // With no row 1240, the oldest code (ascending datahora) becomes the ID and row
                // 1240 is created with versao 1. If tbl_validacao is also empty the ID keeps its
                // earlier value, and a null one is stored as the text "null" by String.valueOf.
                cx.codSQLExepion("select * from tbl_validacao order by datahora");
                if (cx.rs.next()) {
                    LoginParametrosStatic.idSistema = cx.rs.getString("codigo");
                    OperacionalContext.idSistema = LoginParametrosStatic.idSistema;
                    AdministrativoContext.idSistema = LoginParametrosStatic.idSistema;
                    WelvivioContext.idSistema = LoginParametrosStatic.idSistema;
                }
                try (PreparedStatement ps = cx.conexao_2.prepareStatement("insert into inf_versao (id_versao, versao, informacao, obs) values (1240,1,?,'chave do sistema')")) {
                    ps.setString(1, String.valueOf(LoginParametrosStatic.idSistema));
                    ps.executeUpdate();
                }
            }
            cx.codSQLExepion("SELECT informacao FROM inf_versao WHERE id_versao = 16102024");
            if (cx.rs.next()) {
                LoginParametrosStatic.password = cx.rs.getString("informacao");
                AdministrativoContext.password = LoginParametrosStatic.password;
            }

            // Used when tbl_validacao is empty. CodigoValidacao.integridadeCodigo decides whether
            // it counts as valid.
            String codigo = "22222";
            cx.codSQLExepion("select * from tbl_validacao order by datahora desc");
            if (cx.rs.next()) {
                codigo = cx.rs.getString("codigo");
            }

            if (new CodigoValidacao().integridadeCodigo(codigo)) {
                Calendar calNotificacao = Calendar.getInstance();
                Calendar calBloqueio = Calendar.getInstance();
                // The first eight characters are read as ddMMyyyy. The month is reduced by one
                // because Calendar months start at 0, and the time is set to 23:59 of that day.
                int ano = Integer.parseInt(codigo.substring(4, 8));
                int mes = (Integer.parseInt(codigo.substring(2, 4)) - 1);
                int dia = Integer.parseInt(codigo.substring(0, 2));
                int hora = 23;
                int minuto = 59;
                calNotificacao.set(ano, mes, dia, hora, minuto);
                calBloqueio.set(ano, mes, dia, hora, minuto);
                LoginParametrosStatic.infDataValidacao = new SimpleDateFormat("dd/MM/yyyy").format(calNotificacao.getTime());
                AdministrativoContext.infDataValidacao = LoginParametrosStatic.infDataValidacao;
                // A prepaid plan moves to status 1 once the clock passes 23:59 three days after
                // the code's date, and to status 2 after six days. A post-paid plan uses 30 and 60
                // days instead. setPlanoPosPago has to run first for these offsets to be chosen
                // correctly.
                calNotificacao.add(Calendar.DAY_OF_MONTH, LoginParametrosStatic.isPlanoPosPago() ? 30 : 3);
                calBloqueio.add(Calendar.DAY_OF_MONTH, LoginParametrosStatic.isPlanoPosPago() ? 60 : 6);
                Date agora = new Date();
                Date dtNotificacao = calNotificacao.getTime();
                Date dtBloqueio = calBloqueio.getTime();
                LoginParametrosStatic.setsDtBloqueio(new SimpleDateFormat("dd/MM/yyyy").format(dtBloqueio));
                LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(0));
                // Each late stage first sets its status and then calls the central lookup. That
                // lookup recomputes the status from the newest code, which may now be one it has
                // just received, so the status left at the end is the one from the last lookup
                // call.
                if (dtNotificacao.compareTo(agora) == -1) {
                    LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(1));
                    prazoValidacaoSegundaTentativa(horaCerta);
                    if (dtBloqueio.compareTo(agora) == -1) {
                        LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(2));
                        prazoValidacaoSegundaTentativa(horaCerta);
                    }
                }
            } else {
                LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.VALIDACAO_INVALIDA);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        // A failed clock check turns any status except an invalid code into status 3. This runs
        // last so it overrides what the date logic decided.
        if (!horaCerta && LoginParametrosStatic.getValidacaoAtual() != ValidacaoStatus.VALIDACAO_INVALIDA) {
            LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(3));
            System.err.println(" hora errada");
        }

        return true;//apenas um retorno defalut
    }

    /**
     * Runs the central lookup through DiagnosticoInicializacao.medirSeAtivo under a fixed label
     * and returns what that call returns.
     */
    private boolean prazoValidacaoSegundaTentativa(boolean horaCerta) {
        return DiagnosticoInicializacao.medirSeAtivo(
                "startup.login.licenca_consulta_central",
                () -> consultarValidacaoCentral(horaCerta));
    }

    /**
     * Looks up this system's ID in tbl_cliente through conexaoWelviVio. If the client has a
     * pending release code, it takes it in and then recomputes the status from the newest local
     * code. A failure in either database is only logged, and in that case the recomputation is
     * skipped, so the status stays as the caller set it.
     */
    private boolean consultarValidacaoCentral(boolean horaCerta) {

        try (ConexaoBD cx = new ConexaoBD()) {
            try (conexaoWelviVio cxM = new conexaoWelviVio()) {
                try (PreparedStatement psCliente = cxM.conexao.prepareStatement("select * from tbl_cliente where chave = ?")) {
                    psCliente.setString(1, LoginParametrosStatic.idSistema);
                    try (ResultSet rsCliente = psCliente.executeQuery()) {
                        if (rsCliente.next()) {
                            String x = rsCliente.getString("liberacao");

                            // A release longer than eight characters is stored as a new local
                            // code, and row 1240 gets versao 1, which ends the trial flag on the
                            // next prazoValidacao. A null release throws here and is logged like
                            // any other failure.
                            if (x.length() > 8) {
                                try (PreparedStatement psValidacao = cx.conexao_2.prepareStatement("insert into tbl_validacao (codigo) values (?)")) {
                                    psValidacao.setString(1, x);
                                    psValidacao.executeUpdate();
                                }
                                cx.codSQL("update inf_versao set versao = 1 where id_versao = 1240");//chave SQL

                                // Clears liberacao so the same release is taken in only once. It
                                // records the displayed version and the last access, and stores
                                // validade from the release's ddMMyyyy prefix rearranged to
                                // yyyy-MM-dd, which java.sql.Date.valueOf rejects with an
                                // exception when it is malformed.
                                try (PreparedStatement ps = cxM.conexao.prepareStatement("update tbl_cliente set versao = ?, validade = ?, liberacao = '', ultimoacesso = now() where chave = ?")) {
                                    ps.setString(1, LoginParametrosStatic.getVersaoSistemaExibicao());
                                    ps.setDate(2, java.sql.Date.valueOf(x.substring(4, 8) + "-" + x.substring(2, 4) + "-" + x.substring(0, 2)));
                                    ps.setString(3, LoginParametrosStatic.idSistema);
                                    ps.executeUpdate();
                                }
                            }
                        }
                    }
                }
                String codigo = "22222";
                cx.codSQL("select * from tbl_validacao order by datahora desc");
                if (cx.rs.next()) {
                    codigo = cx.rs.getString("codigo");
                }

                if (new CodigoValidacao().integridadeCodigo(codigo)) {
                    Calendar calNotificacao = Calendar.getInstance();
                    Calendar calBloqueio = Calendar.getInstance();
                    int ano = Integer.parseInt(codigo.substring(4, 8));
                    int mes = (Integer.parseInt(codigo.substring(2, 4)) - 1);
                    int dia = Integer.parseInt(codigo.substring(0, 2));
                    int hora = 23;
                    int minuto = 59;
                    calNotificacao.set(ano, mes, dia, hora, minuto);
                    calBloqueio.set(ano, mes, dia, hora, minuto);
                    LoginParametrosStatic.infDataValidacao = new SimpleDateFormat("dd/MM/yyyy").format(calNotificacao.getTime());
                    AdministrativoContext.infDataValidacao = LoginParametrosStatic.infDataValidacao;
                    calNotificacao.add(Calendar.DAY_OF_MONTH, LoginParametrosStatic.isPlanoPosPago() ? 30 : 3);
                    calBloqueio.add(Calendar.DAY_OF_MONTH, LoginParametrosStatic.isPlanoPosPago() ? 60 : 6);
                    Date agora = new Date();
                    Date dtNotificacao = calNotificacao.getTime();
                    Date dtMais6Dias = calBloqueio.getTime();
                    LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(0));
                    if (dtNotificacao.compareTo(agora) == -1) {
                        LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(1));
                        if (dtMais6Dias.compareTo(agora) == -1) {
                            LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(2));
                        }
                    }
                } else {
                    LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.VALIDACAO_INVALIDA);
                }
            } catch (Exception e) {
                // Rethrows with only the message, and the outer catch prints it. A failure to open
                // either connection lands here as well, because a try-with-resources catch also
                // covers opening the resources.
                throw new Exception(e.getMessage());
            }

        } catch (Exception e) { //se caso não achar a tabela ou campo
            System.err.println(e.getMessage());
        }
        // Same clock override as in prazoValidacao, applied after the central result.
        if (!horaCerta && LoginParametrosStatic.getValidacaoAtual() != ValidacaoStatus.VALIDACAO_INVALIDA) {
            LoginParametrosStatic.setValidacaoAtual(ValidacaoStatus.fromInt(3));
            System.err.println("tentativa de burlar o sistema, hora errada");
        }

        return true;
    }

    /**
     * Ends a session. It turns off boleto issuing and stops its scheduler, closes the open
     * access-log entry, and frees this terminal so the employee can log in elsewhere. Database
     * errors are only printed.
     */
    public void fechar() {
        Modulos.setBOLETOS(false);
        AgendadorBoletos.instancia().parar();
        try (ConexaoBD cx = new ConexaoBD()) {
            registrarLogAcessoFim(cx.conexao_2);
            cx.codSQL("update tbl_maquina set id_funcionario = null where id_maquina = " + ArquivoConfiguracao.getMaquina());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Deletes the single newest validation row, so prazoValidacao falls back to the code before
     * it. It returns true when exactly one row went, and false on an empty table.
     */
    public boolean excluirUltimaValidacao() throws Exception {
        String sql = """
                WITH ultima AS (
                    SELECT ctid
                      FROM tbl_validacao
                     ORDER BY datahora DESC NULLS LAST, ctid DESC
                     LIMIT 1
                )
                DELETE FROM tbl_validacao validacao
                 USING ultima
                 WHERE validacao.ctid = ultima.ctid
                """;
        try (Connection con = new ConexaoBD().conexao_2;
             PreparedStatement ps = con.prepareStatement(sql)) {
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * The flag is set to true only when row 3102024 holds exactly "1". With no row the flag keeps
     * its current value, and a null informacao throws inside equals, which is then logged.
     */
    public void setPlanoPosPago() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT informacao FROM inf_versao WHERE id_versao = 3102024");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                LoginParametrosStatic.setPlanoPosPago(rs.getString("informacao").equals("1"));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Swaps the IPs of the target terminal and of the terminal this installation uses, then points
     * the configuration at the target. An unknown target throws before anything changes. If the
     * current terminal has no row, reading its IP throws. The two IP writes run separately, each
     * on its own connection.
     */
    public void setTrocarTerminal(int terminal) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_maquina WHERE id_maquina = ?");
            ps.setInt(1, terminal);

            ResultSet rs = ps.executeQuery();

            if (!rs.next()) {
                throw new Exception("Terminal NÃO encontrado");
            }

            String ip01 = rs.getString("ip");

            ps = cx.prepareStatement("SELECT * FROM tbl_maquina WHERE id_maquina = ?");
            ps.setInt(1, ArquivoConfiguracao.getMaquina());

            rs = ps.executeQuery();

            rs.next();

            String ip02 = rs.getString("ip");

            setarMaquinaNoBancoDeDados(ip01, ArquivoConfiguracao.getMaquina());

            setarMaquinaNoBancoDeDados(ip02, terminal);

            ArquivoConfiguracao.setMaquina(terminal);
        }
    }

    /**
     * Writes the IP, where null stores SQL NULL. Errors are printed and not rethrown, so
     * setTrocarTerminal goes on to change the configured terminal either way.
     */
    public void setarMaquinaNoBancoDeDados(String ip, int terminal) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_maquina SET ip=? WHERE id_maquina=?");
            ps.setString(1, ip);
            ps.setInt(2, terminal);
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("Erro ao trocar de terminal: \n " + e.getMessage());
        }
    }

    /**
     * Loads module flags at startup. WELVIVIO, IA and BOLETOS are first reset to false so a module
     * that is no longer active does not carry over. A row 777 with obs null selects the legacy
     * path. Otherwise each tbl_modulos row is applied in id order. Boletos are then loaded
     * separately, and finally this terminal's logged employee is cleared.
     */
    public void setModulos() {
        Modulos.setWELVIVIO(false);
        Modulos.setIA(false);
        Modulos.setBOLETOS(false);
        AgendadorBoletos.instancia().parar();
        try (ConexaoBD cx = new ConexaoBD()) {
            System.out.println("[ModulosLogin] Carregando modulos do banco local.");
            cx.codSQLExepion("SELECT versao FROM inf_versao WHERE id_versao = 777 AND obs isnull");
            if (!cx.rs.next()) {
                cx.codSQLExepion("SELECT id, nome, ativo FROM tbl_modulos ORDER BY id ASC");

                while (cx.rs.next()) {
                    String nome = cx.rs.getString("nome");
                    boolean ativo = cx.rs.getBoolean("ativo");

                    // Boleto rows are skipped here because carregarModuloBoletos handles them
                    // after the loop. Id 10 turns IA on only when it is named 'IA' and active, and
                    // any other row named 'IA' is ignored.
                    if (cx.rs.getInt("id") == 11 || "EMISSAO DE BOLETOS".equals(nome)) {
                        continue;
                    }
                    if (cx.rs.getInt("id") == 10) {
                        Modulos.setIA("IA".equals(nome) && ativo);
                        continue;
                    }
                    if ("IA".equals(nome)) {
                        continue;
                    }

                    System.out.println("[ModulosLogin] Registro tbl_modulos. nome=" + nome + ", ativo=" + ativo);

                    // Active modules, and WELVIVIO whether active or not, are passed to
                    // LoginSevice.setVarModulos. An inactive 'SISTEMA ATIVO' row ends the loop, so
                    // modules with higher ids are not loaded.
                    if (ativo || "WELVIVIO".equalsIgnoreCase(nome)) {
                        LoginSevice.setVarModulos(nome, ativo);
                    } else if (nome.equals("SISTEMA ATIVO")) { //caso não esteja ativo não será possivel o acesso
                        System.out.println("[ModulosLogin] SISTEMA ATIVO inativo; interrompendo carregamento dos modulos.");
                        break;
                    }
                }

            } else {
                //versão antiga: o modulo fica atribuido no campo versao de inf_versao 777
                String versao = cx.rs.getString("versao");
                System.out.println("[ModulosLogin] Compatibilidade inf_versao 777 encontrada. versao=" + versao);
                // The legacy path always activates module 1 and tags row 777 with obs 'modulo_ok',
                // so it runs only once. A versao of "2" also activates module 2, and "3" activates
                // 2 and 6. A null versao throws on equals and is handled by the outer catch.
                cx.codSQLExepion("UPDATE tbl_modulos SET ativo = true, data_modificacao = now() WHERE id = 1");
                //atualiza o flag obs entao quando abrir dnv ele não entrará aqui
                cx.codSQLExepion("UPDATE inf_versao SET obs = 'modulo_ok' where id_versao = 777");

                Modulos.setSISTEMAATIVO(true);

                System.out.println("[ModulosLogin] Modulo SISTEMA ATIVO setado por inf_versao 777.");
                if (versao.equals("2")) {
                    Modulos.setNOTAFISCAL(true);
                    cx.codSQLExepion("UPDATE tbl_modulos SET ativo = true, data_modificacao = now() WHERE id = 2");
                    System.out.println("[ModulosLogin] Modulo NOTA FISCAL setado por inf_versao 777 versao=2.");
                } else if (versao.equals("3")) {
                    Modulos.setWELVIVIO(true);
                    Modulos.setNOTAFISCAL(true);
                    cx.codSQLExepion("UPDATE tbl_modulos SET ativo = true, data_modificacao = now() WHERE id = 2 OR id = 6");
                    System.out.println("[ModulosLogin] Modulos NOTA FISCAL e WELVIVIO setados por inf_versao 777 versao=3.");
                }
            }
            // An SQLException from the boleto lookup only turns boletos off, so the terminal
            // release that follows still runs.
            try {
                carregarModuloBoletos(cx.conexao_2);
            } catch (SQLException e) {
                Modulos.setBOLETOS(false);
                System.err.println("[ModulosLogin] Emissao de boletos desativada: confira a reserva 11 no cadastro de modulos.");
            }
            cx.codSQLExepion("UPDATE tbl_maquina SET id_funcionario = null WHERE id_maquina = " + ArquivoConfiguracao.getMaquina());
        } catch (Exception e) {
            Modulos.setBOLETOS(false);
            System.err.println("Erro ao setar os módulos " + e.getMessage());
        }
    }

    /**
     * The flag is set to false before reading, so an exception from ModuloBoletosDao.lerAtivo
     * leaves boletos off instead of keeping an earlier true.
     */
    static void carregarModuloBoletos(Connection cx) throws SQLException {

        Modulos.setBOLETOS(false);
        Modulos.setBOLETOS(ModuloBoletosDao.lerAtivo(cx));

    }

    /**
     * Authenticates an employee and sets up the session. The login and password match
     * case-insensitively, so with both fields blank the query matches an employee whose stored
     * login and password are empty. Then the session and permissions are filled, inactive
     * employees are refused, a login on another terminal is refused, the access log is opened, the
     * cash register status is read, and this terminal is marked. Each step's timing goes to
     * LoginPerformance, and the total is recorded in finally even when login fails.
     */
    public void acessar(String login, String senha) throws Exception {
        long inicioTotal = LoginPerformance.agora();
        long inicioConexao = LoginPerformance.agora();
        try (Connection cx = new ConexaoBD().conexao_2) {
            LoginPerformance.registrar("login.dao.abrir_conexao", inicioConexao);
            String SQL = """
                    SELECT *
                    FROM tbl_funcionario
                    WHERE LOWER(login) = LOWER(?)
                      AND LOWER(senha) = LOWER(?)
                    """;

            long inicioAutenticacao = LoginPerformance.agora();
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setString(1, login);
            ps.setString(2, senha);

            ResultSet rs = ps.executeQuery();
            boolean funcionarioEncontrado = rs.next();
            LoginPerformance.registrar("login.dao.consultar_funcionario", inicioAutenticacao);

            if (!funcionarioEncontrado) {
                throw new Exception("O login ou senha estão incorretas.\n(Caso não tenha definido um login e senha no sistema, \ndeixe os campos em branco e clique em ENTRAR)");
            } else {
                long inicioSessao = LoginPerformance.agora();
                // The stored permission string gets a long run of '1' characters appended before
                // it reaches the session. A null permission turns into the text "null" followed by
                // that run.
                SessaoAplicacao.configurarFuncionario(
                        rs.getInt("id_funcionario"),
                        rs.getString("nome"),
                        rs.getString("permissao")
                        + "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111"
                );
                LoginParametrosStatic.sincronizarSessaoLegada();
                Permissao.setDescontoMax(rs.getBigDecimal("descontomax"));
                String status = rs.getString("status");
                BigDecimal fixaAcresc = BigDecimal.ZERO;
                // A missing fixaacresc column is tolerated and the value stays zero.
                try {
                    fixaAcresc = rs.getBigDecimal("fixaacresc");
                } catch (Exception e) { // campo pode não existir
                }
                Permissao.setFixaAcres(fixaAcresc);
                LoginPerformance.registrar("login.dao.configurar_sessao", inicioSessao);

                long inicioPermissoes = LoginPerformance.agora();
                TelaPrincipalPermissaoMapper.aplicar(SessaoAplicacao.permissao);
                LoginPerformance.registrar("login.dao.mapear_permissoes_sessao", inicioPermissoes);

                // The status check comes after the session and permissions are set up, so an
                // inactive employee's exception is thrown with the session already filled in.
                if (status.equals("0")) {
                    throw new Exception("Cadastro inativo.");
                }
                long inicioLoginSimultaneo = LoginPerformance.agora();
                verificarSeJaEstaLogado(cx);
                LoginPerformance.registrar("login.dao.verificar_login_simultaneo", inicioLoginSimultaneo);

                long inicioLogAcesso = LoginPerformance.agora();
                registrarLogAcessoInicio(cx);
                LoginPerformance.registrar("login.dao.registrar_log_acesso", inicioLogAcesso);

                long inicioStatusCaixa = LoginPerformance.agora();
                // caixaAbertoOuFechado opens its own connection and reads SessaoAplicacao.idFunc,
                // which has been set just above.
                LoginParametrosStatic.aberturaDeCaixaStatus.setStatus(caixaAbertoOuFechado());
                LoginPerformance.registrar("login.dao.consultar_status_caixa", inicioStatusCaixa);

                long inicioMarcarLogado = LoginPerformance.agora();
                // The terminal is marked last, so a login rejected at any earlier step leaves the
                // terminal's recorded employee unchanged.
                marcarComoLogado(cx);
                LoginPerformance.registrar("login.dao.marcar_terminal_logado", inicioMarcarLogado);

            }

        } finally {
            LoginPerformance.registrar("login.dao.total", inicioTotal);
        }
    }


    /**
     * Opens its own connection for callers outside acessar. Errors are only printed.
     */
    public void registrarLogAcessoInicio() {
        try (Connection cx = new ConexaoBD().conexao_2) {
            registrarLogAcessoInicio(cx);
        } catch (Exception e) {
            System.err.println("Erro ao registrar inicio do log de acesso: " + e.getMessage());
        }
    }

    /**
     * Inserts the start of the session and keeps the generated id_log for registrarLogAcessoFim.
     * On failure the error is printed and idLogAcesso keeps whatever value it had.
     */
    private void registrarLogAcessoInicio(Connection cx) {
        String sql = """
                INSERT INTO log_acesso (id_funcionario, hora_inicio, terminal, versao_sistema)
                VALUES (?, now(), ?, ?)
                RETURNING id_log
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, SessaoAplicacao.idFunc);
            ps.setInt(2, ArquivoConfiguracao.getMaquina());
            ps.setString(3, LoginParametrosStatic.getVersaoSistemaExibicao());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    LoginParametrosStatic.idLogAcesso = rs.getInt("id_log");
                }
            }
        } catch (Exception e) {
            System.err.println("Erro ao registrar inicio do log de acesso: " + e.getMessage());
        }
    }

    /**
     * Closes the entry only when it has no end time yet, then clears the stored id so a second
     * fechar does nothing. With no stored id the method returns at once.
     */
    private void registrarLogAcessoFim(Connection cx) {
        if (LoginParametrosStatic.idLogAcesso == null) {
            return;
        }

        String sql = """
                UPDATE log_acesso
                   SET hora_final = now()
                 WHERE id_log = ?
                   AND hora_final IS NULL
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, LoginParametrosStatic.idLogAcesso);
            ps.executeUpdate();
            LoginParametrosStatic.idLogAcesso = null;
        } catch (Exception e) {
            System.err.println("Erro ao registrar fim do log de acesso: " + e.getMessage());
        }
    }

    public void atualizarSegmentoNegocio() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            atualizarSegmentoNegocio(cx);
        }
    }

    /**
     * Reads the numeric segment from row 777 and copies it into five holders. With no row the
     * segment is OUTRO. A NULL informacao reads as 0 through getInt, and non-numeric text throws
     * SQLException.
     */
    private void atualizarSegmentoNegocio(Connection cx) throws SQLException {
        //usa a conexão recebida, sem abrir uma nova
        TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.OUTRO;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT informacao FROM inf_versao WHERE id_versao = 777");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                tipoRamoAtividade = TipoRamoAtividade.porCodigo(rs.getInt("informacao"));
            }
        }

        LoginParametrosStatic.setTipoRamoAtividade(tipoRamoAtividade);
        AjusteContext.tipoRamoAtividade = tipoRamoAtividade;
        AdministrativoContext.setTipoRamoAtividade(tipoRamoAtividade);
        CadastroContext.tipoRamoAtividade = tipoRamoAtividade;
        OperacionalContext.tipoRamoAtividade = tipoRamoAtividade;
    }

    /**
     * The check runs only when Permissao.isPermitirAcessoMutuo is true. Otherwise maquina stays -1
     * and the login passes. Logging in again on the same terminal is allowed, while an employee
     * recorded on terminal 3 who tries terminal 2 gets an error naming terminal 3.
     */
    private void verificarSeJaEstaLogado(Connection cx) throws Exception {
        int maquina = -1;

        if (Permissao.isPermitirAcessoMutuo()) {
            PreparedStatement ps2 = cx.prepareStatement("select * from tbl_maquina where id_funcionario = ?");
            ps2.setInt(1, SessaoAplicacao.idFunc);
            ResultSet rs2 = ps2.executeQuery();
            if (rs2.next()) { //funcionario logado
                maquina = rs2.getInt("id_maquina");
            }
        }

        if (maquina != ArquivoConfiguracao.getMaquina() && maquina != -1) {
            throw new Exception("Atenção: Usuário já logado no terminal " + maquina + ", acesso não permitido.");
        }
    }

    /**
     * Records the logged employee on this terminal. resetlogin, setModulos and fechar clear it
     * again.
     */
    private void marcarComoLogado(Connection cx) throws SQLException {
        PreparedStatement ps4 = cx.prepareStatement("update tbl_maquina set id_funcionario = ? where id_maquina = ? ");
        ps4.setInt(1, SessaoAplicacao.idFunc);
        ps4.setInt(2, ArquivoConfiguracao.getMaquina());
        ps4.executeUpdate();

    }

    /**
     * IA and boleto issuing are read through their own DAOs. Any other module is looked up by
     * exact name, and an unknown name returns false.
     */
    public boolean isAtivo(String modulo) throws Exception {
        boolean ativo = false;

        try (Connection cx = new ConexaoBD().conexao_2) {
            if ("IA".equals(modulo)) {
                return ModuloIaDao.lerAtivo(cx);
            }
            if ("EMISSAO DE BOLETOS".equals(modulo)) {
                return ModuloBoletosDao.lerAtivo(cx);
            }
            PreparedStatement ps = cx.prepareStatement("SELECT ativo FROM tbl_modulos WHERE nome = ?");
            ps.setString(1, modulo);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ativo = rs.getBoolean("ativo");
            }

            return ativo;
        }
    }

    /**
     * Routes IA and boleto issuing to their own DAOs. Any other name updates tbl_modulos by exact
     * name, and a name with no match changes nothing and raises no error.
     */
    public void updateAtivo(String modulo, boolean check) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            if ("EMISSAO DE BOLETOS".equals(modulo)) {
                ModuloBoletosDao.atualizar(cx, check);
                return;
            }
            if ("IA".equals(modulo)) {
                ModuloIaDao.atualizar(cx, check);
                return;
            }
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_modulos SET ativo = ?, data_modificacao = now() WHERE nome = ?");
            ps.setBoolean(1, check);
            ps.setString(2, modulo);
            ps.executeUpdate();
        }
    }
}
