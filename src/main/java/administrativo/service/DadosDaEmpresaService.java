/*
 * Business layer for the company-data screen. It loads company data and attaches the list of
 * authorized accountants. It blocks updates on the free plan and formats CPF/CNPJ strings. After a
 * save, aposAtualizarDados refreshes global state: the default time zone from the stored UF and
 * the issuer data in AdministrativoContext. Most calls delegate to DadosDaEmpresaDao.
 */
package administrativo.service;

import administrativo.AdministrativoContext;
import administrativo.dadosempresa.dao.DadosDaEmpresaDao;
import administrativo.versaogratuita.service.VersaoGratuitaService;

import norvotor.ui.metodos.ManuseioArquivo;

import conexao.ConexaoBD;

import core.administrativo.model.ContadorAutorizadoXml;
import core.administrativo.model.DadosDaEmpresaObjeto;
import core.model.TipoRamoAtividade;
import core.permissao.ParametrosImpressora;

import fiscal.nfe.ListDadosEmitente;

import java.sql.SQLException;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ImageIcon;

public class DadosDaEmpresaService {

    private final DadosDaEmpresaDao dao;

    public DadosDaEmpresaService() {
        this(new DadosDaEmpresaDao());
    }

    DadosDaEmpresaService(DadosDaEmpresaDao dao) {
        this.dao = dao;
    }

    public String carregarUF() {
        return dao.carregarUF();
    }

    public List<String> carregarMunicipioPorUF(String uf) {
        return dao.carregarMunicipioPorUF(uf);
    }

    public DadosDaEmpresaObjeto carregarDadosEmpresa() {
        DadosDaEmpresaObjeto dados = dao.carregarDadosEmpresa();
        List<ContadorAutorizadoXml> contadores = dao.carregarContadoresAutorizadosXml();
        // Fallback for data with no accountant list: when the list is empty but the single
        // accountant CPF is non-blank, that accountant becomes a one-item list. An empty list
        // combined with a blank CPF stays empty.
        if (contadores.isEmpty() && dados.getCpfContador() != null && !dados.getCpfContador().isBlank()) {
            contadores = List.of(new ContadorAutorizadoXml(dados.getContador(), dados.getCpfContador()));
        }
        dados.setContadoresAutorizadosXml(contadores);
        return dados;
    }

    public void atualizarDadosDaEmpresa(DadosDaEmpresaObjeto dados) {
        // The free-plan check comes before any write, so on that plan the DAO is never called and
        // the caller receives IllegalStateException.
        if (VersaoGratuitaService.isGratis()) {
            throw new IllegalStateException(
                    "No plano Free, os dados cadastrais da empresa são definidos pelo CRM. Solicite a alteração ao suporte.");
        }
        dao.atualizarDadosDaEmpresaComContadores(dados);
    }

    public void atualizarInfVersao(TipoRamoAtividade segmento) {
        dao.atualizarInfVersao(segmento);
    }

    public String retornarCnpjFormatado(String cpf) {
        if (cpf == null) {
            return "";
        }
        // Formatting depends only on length: 11 characters, e.g. "12345678901", gives
        // "123.456.789-01". 14 characters, e.g. "11222333000144", gives "11.222.333/0001-44". Null
        // or any other length gives "".
        switch (cpf.length()) {
            case 11:
                return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "."
                        + cpf.substring(6, 9) + "-" + cpf.substring(9, 11);
            case 14:
                return cpf.substring(0, 2) + "." + cpf.substring(2, 5) + "."
                        + cpf.substring(5, 8) + "/" + cpf.substring(8, 12) + "-"
                        + cpf.substring(12, 14);
            default:
                return "";
        }
    }

    public void atualizarImgEmpresa(byte[] imagemByte) {
        if (imagemByte != null) {
            // The decoded image is stored in printer parameters first, and the main-screen icon is
            // then built from that stored logo, so both show the same image. A null array leaves
            // both unchanged.
            ParametrosImpressora.setImagemlogo(new ManuseioArquivo().converasaoBufferedImagem(imagemByte));
            AdministrativoContext.atualizarImagemPrincipal(new ImageIcon(ParametrosImpressora.getImagemlogo()));
        }
    }

    public void aposAtualizarDados() {
        // The time zone is reset from the stored UF before issuer data is reloaded.
        atualizarFusoHorario(carregarUF());
        try {
            AdministrativoContext.atualizarDadosEmitente(new ListDadosEmitente(new ConexaoBD().conexao_2));
        } catch (SQLException ex) {
            // Falha ao recarregar os dados do emitente é ignorada.
        }
    }

    void atualizarFusoHorario(String uf) {
        // Sets the JVM-wide default zone: "MT" selects GMT-04:00. Every other value, null
        // included, selects GMT-03:00, and the comparison is written so that null does not throw.
        if ("MT".equals(uf)) {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-04:00"));
        } else {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        }
    }
}
