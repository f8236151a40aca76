/*
 * Forwards login, activation, terminal and settings operations to one LoginDao. Several setters
 * also copy the saved value into static state (Permissao, LoginParametrosStatic, FiscalContext),
 * so the running session matches what was stored. acessoAlraSistema builds a support session in a
 * fixed order and times each step. setVarModulos turns module names into static flags on Modulos.
 * fechar ends the process.
 */
package main.service;

import administrativo.atualizacaoAgendada.objetos.FormularioObjeto;

import conexao.diagnostico.DiagnosticoInicializacao;

import core.diagnostico.DiagnosticoEncerramento;
import core.model.SessaoAplicacao;
import core.permissao.Modulos;
import core.permissao.Permissao;

import financeiro.boleto.service.AgendadorBoletos;

import fiscal.nfe.FiscalContext;

import java.math.BigDecimal;
import java.text.Normalizer;

import main.dao.LoginDao;
import main.model.LoginParametrosStatic;
import main.permissao.TelaPrincipalPermissaoMapper;

public class LoginSevice {
	
	/**
	 * Persists the title first, so the in-memory value changes only if the save did not throw.
	 */
	public void setacrescimo(String titulo_acrescimo) throws Exception {
		loginDao.setacrescimo(titulo_acrescimo);
		Permissao.setTituloAcrescimo(titulo_acrescimo);
	}
	
	public String setTituloOrcamento(String tituloOrcamento) throws Exception {
		// Normalises before checking, so the 30-character limit and the saved and returned value
		// all use the normalised form. Longer titles throw before anything is written.
		String tituloNormalizado = Permissao.normalizarTituloOrcamento(tituloOrcamento);
		if(tituloNormalizado.length() > 30) {
			throw new Exception("O título do orçamento deve possuir no máximo 30 caracteres.");
		}
		loginDao.setTituloOrcamento(tituloNormalizado);
		Permissao.setTituloOrcamento(tituloNormalizado);
		return tituloNormalizado;
	}
	
	public void setEstoqueTrue() throws Exception {
		loginDao.setEstoqueTrue();
	}

	public void settaxa( BigDecimal taxaBD) throws Exception {
		loginDao.settaxa(taxaBD);
		Permissao.setTaxa(taxaBD);
	}

	public void setserienf(final String complem) throws Exception {
		loginDao.setserienf(complem);
		// The DAO is always called, but the static NF-e series filter changes only for a non-empty
		// series, so an empty value leaves any earlier filter in place. Single quotes in the value
		// are doubled inside the quoted literal.
		if (complem.length() > 0) {
			LoginParametrosStatic.complementoNFe = " and nfe.serie = '" + complem.replace("'", "''") + "'";
			FiscalContext.complementoNFe = LoginParametrosStatic.complementoNFe;
		}
	}

	public void setPostgres(final String versao) throws Exception {
		loginDao.setPostgres(versao);
	}
	
	public String versaosistema() throws Exception {
		return loginDao.versaosistema();
	}
	
	public void resethora() throws Exception {
		loginDao.resethora();
	}

	public void resetlogin() throws Exception {
		loginDao.resetlogin();
	}
	
	public int addmaquina() throws Exception {
		return loginDao.addmaquina();
	}
	
	public int delmaquina() throws Exception {
		return loginDao.delmaquina();
	}
	
	public void zerarestoque() throws Exception {
		loginDao.zerarestoque();
	}
	
	public void zerarestoquex() throws Exception {
		loginDao.zerarestoquex();
	}
	
	public void setultimate() throws Exception {
		loginDao.setultimate();
	}
	
	public void setLimiteFixoCad(String valor) throws Exception {
		loginDao.setLimiteFixoCad(valor);
	}
	
	public void setResetTerminal(int terminalInt) throws Exception {
		loginDao.setResetTerminal(terminalInt);
	}
	
	/**
	 * 174 "1" characters, used as the permission string of the support session.
	 */
	static final String PERMISSAO_SUPORTE = "1".repeat(174);
	
	/**
	 * Field initialisers run at construction whatever their position, so this DAO exists before
	 * any method runs.
	 */
	private LoginDao loginDao = new LoginDao();
	
	/**
	 * Order: configure the session, sync the legacy static copy, set a 100 maximum discount and
	 * zero fixed surcharge, apply permissions to the main screen, read the cash register status,
	 * then write the access log. LoginPerformance.registrar times each step from its own start
	 * mark and the whole run from inicioTotal.
	 */
	public void acessoAlraSistema() throws Exception {
		long inicioTotal = main.performance.LoginPerformance.agora();
		long inicioSessao = main.performance.LoginPerformance.agora();
		SessaoAplicacao.configurarFuncionario(1, "SUPORTE EMPRESA EXEMPLO", PERMISSAO_SUPORTE);
		LoginParametrosStatic.sincronizarSessaoLegada();
		Permissao.setDescontoMax(new BigDecimal("100"));
		Permissao.setFixaAcres(BigDecimal.ZERO);
		TelaPrincipalPermissaoMapper.aplicar(SessaoAplicacao.permissao);
		main.performance.LoginPerformance.registrar("login.suporte.configurar_sessao", inicioSessao);

		long inicioCaixa = main.performance.LoginPerformance.agora();
		this.caixaAbertoOuFechado();
		main.performance.LoginPerformance.registrar("login.suporte.consultar_status_caixa", inicioCaixa);

		long inicioLog = main.performance.LoginPerformance.agora();
		loginDao.registrarLogAcessoInicio();
		main.performance.LoginPerformance.registrar("login.suporte.registrar_log_acesso", inicioLog);
		main.performance.LoginPerformance.registrar("login.suporte.total", inicioTotal);
	}
	
	private void caixaAbertoOuFechado() throws Exception {
		// Stores the status in a shared static object, so other screens read it from there instead
		// of from this service.
		LoginParametrosStatic.aberturaDeCaixaStatus.setStatus(loginDao.caixaAbertoOuFechado());
	}

	public boolean horacerta(){
		return loginDao.horacerta();
	}
	public boolean codigoInstalacaoValidacao(){
		return loginDao.codigoInstalacaoValidacao();
	}

	public void cancelarInstalacaoInicial(){
		loginDao.cancelarInstalacaoInicial();
	}

	public void salvarSenhaFormularioAtivacao(String senha) throws Exception {
		loginDao.salvarSenhaFormularioAtivacao(senha);
	}

	public void salvarDadosEmpresaFormularioAtivacao(FormularioObjeto obj) throws Exception {
		loginDao.salvarDadosEmpresaFormularioAtivacao(obj);
	}

	public void ativarSistemaPrimeiraInstalacao() throws Exception {
		loginDao.ativarSistemaPrimeiraInstalacao();
	}

	public boolean prazoValidacao(){
		// The clock check runs first, and its result is passed to the licence check. Each call
		// runs through DiagnosticoInicializacao.medirSeAtivo under its own label.
		boolean horacerta = DiagnosticoInicializacao.medirSeAtivo(
			"startup.login.hora_certa",
			this::horacerta
		);
		return DiagnosticoInicializacao.medirSeAtivo(
			"startup.login.licenca",
			() -> loginDao.prazoValidacao(horacerta)
		);
	}

	/**
	 * Closes the DAO and records the exit reason with code 0 before System.exit, so this method
	 * never returns normally.
	 */
	public void fechar(){
		loginDao.fechar();
		DiagnosticoEncerramento.registrarSaida("TELA_LOGIN_FECHADA_PELO_USUARIO", 0);
		System.exit(0);
	}
	public boolean excluirUltimaValidacao() throws Exception {
		return loginDao.excluirUltimaValidacao();
	}
    public void setPlanoPosPago() {
    	loginDao.setPlanoPosPago();
    }
    public void setTrocarTerminal(int terminalInt) throws Exception {
    	loginDao.setTrocarTerminal(terminalInt);
    }
    public void setarMaquinaNoBancoDeDados(final String maquina_funcionario, int terminal) {
    	loginDao.setarMaquinaNoBancoDeDados(maquina_funcionario, terminal);
    }
    public boolean isAtivo(final String item) throws Exception {
    	return loginDao.isAtivo(item);
    }
    public void acessar(final String login, final String senha) throws Exception {
    	loginDao.acessar(login, senha);
    }
    /**
     * Static, so it updates the Modulos flags without an instance. A null name is logged and
     * ignored, and names matching no case are only logged.
     */
    public static void setVarModulos(final String modulo, final boolean ativo){
    	if (modulo == null) {
    		System.out.println("[ModulosLogin] Nome de modulo nulo recebido; ignorando.");
    		return;
    	}
    	// NFD splits accented letters and \p{M} removes the marks, so matching ignores accents and
    	// case. For example, "Conciliação Bancária" becomes "CONCILIACAO BANCARIA".
    	final String moduloNormalizado = Normalizer
    			.normalize(modulo, Normalizer.Form.NFD)
    			.replaceAll("\\p{M}", "")
    			.toUpperCase();
        System.out.println("[ModulosLogin] Aplicando modulo em memoria. nomeOriginal="
                + modulo + ", nomeNormalizado=" + moduloNormalizado + ", ativo=" + ativo);
        switch (moduloNormalizado) {
            case "SISTEMA ATIVO" -> {
                Modulos.setSISTEMAATIVO(ativo);
                System.out.println("[ModulosLogin] Modulos.SISTEMAATIVO=" + ativo);
            }
            case "NOTA FISCAL" -> {
                Modulos.setNOTAFISCAL(ativo);
                System.out.println("[ModulosLogin] Modulos.NOTAFISCAL=" + ativo);
            }
            case "SPED" -> {
                Modulos.setSPED(ativo);
                System.out.println("[ModulosLogin] Modulos.SPED=" + ativo);
            }
            case "IFOOD" -> {
                Modulos.setIFOOD(ativo);
                System.out.println("[ModulosLogin] Modulos.IFOOD=" + ativo);
            }
            case "POS CONTROLE" -> {
                Modulos.setPOSCONTROLE(ativo);
                System.out.println("[ModulosLogin] Modulos.POSCONTROLE=" + ativo);
            }
            case "WELVIVIO" -> {
                Modulos.setWELVIVIO(ativo);
                System.out.println("[ModulosLogin] Modulos.WELVIVIO=" + ativo);
            }
            case "TEF" -> {
                Modulos.setTEF(ativo);
                System.out.println("[ModulosLogin] Modulos.TEF=" + ativo);
            }
            case "LORLANEX" -> {
            	Modulos.setLORLANEX(ativo);
                System.out.println("[ModulosLogin] Modulos.LORLANEX=" + ativo);
            }
            case "CONCILIACAO BANCARIA" -> {
            	Modulos.setCONCILIACAOBANCARIA(ativo);
                System.out.println("[ModulosLogin] Modulos.CONCILIACAOBANCARIA=" + ativo);
            }
            case "IA" -> {
            	Modulos.setIA(ativo); 
            }
            case "EMISSAO DE BOLETOS" -> {
            	// Enabled only when the name as passed is exactly "EMISSAO DE BOLETOS". "Emissão
            	// de Boletos" normalises into this case but sets the flag false. Whenever the flag
            	// ends up false, the boleto scheduler is stopped.
            	Modulos.setBOLETOS("EMISSAO DE BOLETOS".equals(modulo) && ativo);
		if (!Modulos.isBOLETOS()) AgendadorBoletos.instancia().parar();
            }
            default -> {
                System.out.println("[ModulosLogin] Modulo sem mapeamento em memoria. nomeNormalizado="
                        + moduloNormalizado);
            }
        }
    }	
	public void setModulos() {
		loginDao.setModulos();
	}
	public void updateAtivo(final String nome, final boolean check) throws Exception {
		loginDao.updateAtivo(nome, check);
	}
	
}
