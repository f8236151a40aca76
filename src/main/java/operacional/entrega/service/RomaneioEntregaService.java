/*
 * Builds a JasperReports delivery manifest from a RomaneioEntrega and can send it to a JavaFX
 * print dialog. gerar rejects input that is null or has no transport items, then fills the
 * template with those items as the bean data source and with named parameters built by parametros
 * from the delivery, company, address and payment data. The compiled template sits in one static
 * volatile field shared by every instance and is compiled on first use under a class lock. Most
 * helpers turn null or blank values into empty text or placeholder labels before they reach the
 * template.
 */
package operacional.entrega.service;

import norvotor.ui.util.FormatGeral;

import core.impressao.PreparacaoJasper;

import impressao.service.DialogoImpressaoJavaFx;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import operacional.entrega.model.DadosEmpresaRomaneio;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.EntregaDetalhe;
import operacional.entrega.model.PagamentoEntrega;
import operacional.entrega.model.RomaneioEntrega;

/** Compila o modelo uma vez e o preenche sob demanda. */
public class RomaneioEntregaService {

  private static final String MODELO = "/ireport/romaneioEntrega.jrxml";
  private static final DateTimeFormatter DATA =
      DateTimeFormatter.ofPattern("dd/MM/yyyy");
  private static final DateTimeFormatter HORA =
      DateTimeFormatter.ofPattern("HH:mm");
  private static final DateTimeFormatter DATA_HORA =
      DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

  /**
   * Shared by all instances and threads; volatile lets the unlocked read in modelo see a fully
   * assigned report.
   */
  private static volatile JasperReport relatorioCompilado;

  public JasperPrint gerar(RomaneioEntrega romaneio) throws JRException {
    // The null check runs before itensTransporte is called, and an empty list is rejected too,
    // with IllegalArgumentException rather than JRException.
    if (romaneio == null || romaneio.itensTransporte().isEmpty()) {
      throw new IllegalArgumentException(
          "A entrega não possui itens para o romaneio.");
    }
    JRBeanCollectionDataSource dados =
        new JRBeanCollectionDataSource(romaneio.itensTransporte());
    return JasperFillManager.fillReport(
        PreparacaoJasper.antesDoRelatorio(modelo()),
        parametros(romaneio),
        dados);
  }

  public boolean imprimir(RomaneioEntrega romaneio) throws JRException {
    return DialogoImpressaoJavaFx.imprimir(gerar(romaneio));
  }

  /**
   * Double-checked locking: the fast path reads the field once into a local, and the re-check
   * inside the lock makes sure only one thread compiles. A failed compile leaves the field null,
   * so the next call tries again.
   */
  private static JasperReport modelo() throws JRException {
    JasperReport atual = relatorioCompilado;
    if (atual != null) {
      return atual;
    }
    synchronized (RomaneioEntregaService.class) {
      if (relatorioCompilado == null) {
        try (InputStream arquivo =
            RomaneioEntregaService.class.getResourceAsStream(MODELO)) {
          // getResourceAsStream returns null when the classpath resource is missing, and that case
          // is reported as a JRException.
          if (arquivo == null) {
            throw new JRException(
                "Modelo do romaneio de entrega não encontrado.");
          }
          relatorioCompilado = JasperCompileManager.compileReport(arquivo);
        } catch (JRException e) {
          throw e;
        } catch (Exception e) {
          throw new JRException(
              "Não foi possível carregar o modelo do romaneio.", e);
        }
      }
      return relatorioCompilado;
    }
  }

  /**
   * Package-private and static, so the parameter map can be built without filling a report. With
   * no structured address, DESTINO falls back to entrega.destino() and REFERENCIA and
   * CONTATO_DESTINO become empty. EMITIDO_EM reads the clock, so two calls can differ.
   */
  static Map<String, Object> parametros(RomaneioEntrega romaneio) {
    EntregaDetalhe entrega = romaneio.entrega();
    DadosEmpresaRomaneio empresa = romaneio.empresa();
    EnderecoEntrega endereco = entrega.endereco();

    Map<String, Object> parametros = new HashMap<>();
    parametros.put("EMPRESA_NOME", valor(empresa.nome(), "Empresa"));
    parametros.put("EMPRESA_DOCUMENTO", empresa.documento());
    parametros.put("EMPRESA_TELEFONE", empresa.telefone());
    parametros.put("EMPRESA_ENDERECO", empresa.endereco());
    parametros.put("ENTREGA", Integer.toString(entrega.idEntrega()));
    parametros.put("PEDIDO", Integer.toString(entrega.idPedido()));
    parametros.put("CLIENTE", entrega.cliente());
    parametros.put("CLIENTE_DOCUMENTO", texto(entrega.clienteDocumento()));
    parametros.put(
        "DESTINO",
        endereco == null ? entrega.destino() : destino(endereco));
    parametros.put(
        "REFERENCIA", endereco == null ? "" : endereco.pontoReferencia());
    parametros.put(
        "CONTATO_DESTINO", endereco == null ? "" : contato(endereco));
    parametros.put("AGENDAMENTO", agendamento(entrega));
    parametros.put("SITUACAO", entrega.situacao().getDescricao());
    parametros.put("SAIDA", dataHora(entrega.saiuEm()));
    parametros.put("CONCLUSAO", dataHora(entrega.entregueEm()));
    parametros.put("ENTREGADOR", texto(entrega.entregadorNome()));
    parametros.put("VEICULO", texto(entrega.veiculo()));
    parametros.put("PLACA", texto(entrega.placa()));
    parametros.put("OBSERVACAO", texto(entrega.observacao()));
    PagamentoEntrega pagamento = romaneio.pagamento();
    // precisaReceber is tested before faturado, so when both are true the charge message wins. A
    // missing planned form of payment prints "Não informada", and a null pagamento leaves COBRANCA
    // empty.
    parametros.put("COBRANCA", pagamento == null ? "" :
        pagamento.precisaReceber()
            ? "COBRAR NA ENTREGA — PEDIDO INTEIRO: "
            + FormatGeral.formatoDinheiro(pagamento.valorPedido())
            + " | Forma combinada: " + (
                pagamento.formaPrevista() == null
                    ? "Não informada" : pagamento.formaPrevista())
            : pagamento.faturado()
                ? "PEDIDO JÁ FATURADO — Não cobrar novamente por este romaneio."
                : "ATENÇÃO: confira a situação do pedido antes de entregar.");
    parametros.put("RECEBEDOR", texto(entrega.recebedorNome()));
    parametros.put(
        "RECEBEDOR_DOCUMENTO", texto(entrega.recebedorDocumento()));
    parametros.put("EMITIDO_EM", DATA_HORA.format(LocalDateTime.now()));
    return parametros;
  }

  /**
   * complemento and cep are dereferenced without null checks. Example: complemento "Apto 3" and
   * cep "01000-000" give "<descrição> — Apto 3 — CEP 01000-000", and blank parts are skipped.
   */
  private static String destino(EnderecoEntrega endereco) {
    String destino = endereco.descricaoCompleta();
    if (!endereco.complemento().isBlank()) {
      destino += " — " + endereco.complemento();
    }
    if (!endereco.cep().isBlank()) {
      destino += " — CEP " + endereco.cep();
    }
    return destino;
  }

  /**
   * Joins name and phone with " — " only when both are present; if both are blank, the blank phone
   * is returned.
   */
  private static String contato(EnderecoEntrega endereco) {
    if (endereco.contatoNome().isBlank()) {
      return endereco.contatoTelefone();
    }
    if (endereco.contatoTelefone().isBlank()) {
      return endereco.contatoNome();
    }
    return endereco.contatoNome() + " — " + endereco.contatoTelefone();
  }

  /**
   * A missing date shows "Sem data". If only one hour is set, the other side stays empty: start
   * 08:00 with no end gives "<data> — 08:00 até ".
   */
  private static String agendamento(EntregaDetalhe entrega) {
    String data = entrega.dataAgendada() == null
        ? "Sem data" : DATA.format(entrega.dataAgendada());
    String inicio = entrega.horaInicio() == null
        ? "" : HORA.format(entrega.horaInicio());
    String fim = entrega.horaFim() == null
        ? "" : HORA.format(entrega.horaFim());
    if (inicio.isBlank() && fim.isBlank()) {
      return data;
    }
    return data + " — " + inicio + " até " + fim;
  }

  private static String dataHora(LocalDateTime valor) {
    return valor == null ? "Não registrada" : DATA_HORA.format(valor);
  }

  /**
   * Trims first, so "  " counts as blank and yields the default, e.g. "Empresa".
   */
  private static String valor(String valor, String padrao) {
    String texto = texto(valor);
    return texto.isBlank() ? padrao : texto;
  }

  /**
   * Maps null to "" and trims, so the template never receives null from these fields.
   */
  private static String texto(String valor) {
    return valor == null ? "" : valor.trim();
  }
}
