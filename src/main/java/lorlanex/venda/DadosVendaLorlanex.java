/*
 * Holds one controlled-item sale as entered at the point of sale, and its compact constructor
 * validates and normalizes every field, so a built instance has passed all of these checks.
 * Optional text becomes a trimmed empty string when null, and code fields are upper-cased.
 * classeTerapeutica picks one of two rule sets: 1 requires receipt type 5 and an S/N prolonged-use
 * flag and clears the buyer-document fields, while 2 requires types 1 to 4 and a buyer document
 * and clears cid and usoProlongado. Both paths end with the shared receipt-validity check and the
 * authorizer check.
 */
package lorlanex.venda;

import core.lorlanex.RegraReceituarioLorlanex;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import schema.lorlanex.StOrgaoExpedidor;

import lorlanex.core.DataLorlanex;
import lorlanex.core.ValidacaoLorlanex;

/**
 * Dados obrigatórios da saída de um item controlado informados no PDV.
 */
public record DadosVendaLorlanex(
        int tipoReceita,
        String numeroNotificacao,
        int tipoUso,
        LocalDate dataReceita,
        LocalDate dataVenda,
        String prescritor,
        String numeroRegistroProfissional,
        String conselhoProfissional,
        String ufConselho,
        String nomeComprador,
        int sexo,
        int idade,
        int unidadeIdade,
        String numeroDocumento,
        int tipoDocumento,
        String orgaoExpedidor,
        String ufExpedicao,
        String cid,
        int classeTerapeutica,
        String usoProlongado,
        int tipoReceituarioEsperado,
        int validadeReceitaDias,
        Integer idFuncionarioAutorizador) {
    /**
     * Document type codes accepted when classeTerapeutica is 2; any other code is rejected.
     */
    private static final Set<Integer> TIPOS_DOCUMENTO_VALIDOS = Set.of(
            1, 2, 4, 5, 6, 7, 8, 10, 11, 13, 14,
            19, 20, 21, 22, 38, 39, 40, 50, 62);
    /**
     * The 27 Brazilian state abbreviations, including DF, matched after uf upper-cases the input.
     */
    private static final Set<String> UFS = Set.of(
            "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA",
            "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN",
            "RS", "RO", "RR", "SC", "SP", "SE", "TO");

    /**
     * Convenience constructor with no authorizer; it passes null, which the final check accepts.
     */
    public DadosVendaLorlanex(int tipoReceita, String numeroNotificacao, int tipoUso, LocalDate dataReceita,
            LocalDate dataVenda, String prescritor, String numeroRegistroProfissional,
            String conselhoProfissional, String ufConselho, String nomeComprador, int sexo, int idade,
            int unidadeIdade, String numeroDocumento, int tipoDocumento, String orgaoExpedidor,
            String ufExpedicao, String cid, int classeTerapeutica, String usoProlongado,
            int tipoReceituarioEsperado, int validadeReceitaDias) {
        this(tipoReceita, numeroNotificacao, tipoUso, dataReceita, dataVenda, prescritor,
                numeroRegistroProfissional, conselhoProfissional, ufConselho, nomeComprador, sexo, idade,
                unidadeIdade, numeroDocumento, tipoDocumento, orgaoExpedidor, ufExpedicao, cid,
                classeTerapeutica, usoProlongado, tipoReceituarioEsperado, validadeReceitaDias, null);
    }

    /**
     * Reassigned parameters become the stored field values, so normalization has to happen before
     * any comparison that relies on it.
     */
    public DadosVendaLorlanex {
        numeroNotificacao = textoOpcional(numeroNotificacao);
        // Types 2 to 4 require a number, and any non-empty number must be 1 to 14 digits. Example:
        // type 1 with "" passes, type 3 with "" fails, and "12a" fails for every type.
        boolean notificacaoObrigatoria = tipoReceita >= 2 && tipoReceita <= 4;
        if ((notificacaoObrigatoria && !numeroNotificacao.matches("[0-9]{1,14}"))
                || (!numeroNotificacao.isEmpty() && !numeroNotificacao.matches("[0-9]{1,14}"))) {
            throw new IllegalArgumentException("O numero da notificacao deve conter de 1 a 14 digitos");
        }

        // A null date fails with NullPointerException, not IllegalArgumentException.
        dataReceita = Objects.requireNonNull(dataReceita, "Data da receita nao informada");
        dataVenda = Objects.requireNonNull(dataVenda, "Data da venda nao informada");
        // Upper-casing makes "s" count as "S" in the validity and S/N checks below.
        usoProlongado = textoOpcional(usoProlongado).toUpperCase(Locale.ROOT);
        // Compared with DataLorlanex.hoje(), so a sale dated today is allowed.
        if (dataVenda.isAfter(DataLorlanex.hoje())) {
            throw new IllegalArgumentException("A data da venda nao pode estar no futuro");
        }

        // A null or blank value fails with "nao informado", and a value longer than the limit
        // fails with the length message.
        prescritor = textoLimitado(prescritor, "Prescritor", 100);
        numeroRegistroProfissional = textoLimitado(numeroRegistroProfissional,
                "Registro profissional", 30);
        conselhoProfissional = textoObrigatorio(conselhoProfissional,
                "Conselho profissional").toUpperCase(Locale.ROOT);
        ufConselho = uf(ufConselho, "UF do conselho");
        nomeComprador = textoLimitado(nomeComprador, "Comprador ou paciente", 100);
        // tipoUso 2 is the case where validarConselhoPorTipoUso requires CRMV.
        if (tipoUso != 1 && tipoUso != 2) {
            throw new IllegalArgumentException("Tipo de uso invalido para o LORLANEX");
        }
        // idade must be 1 to 150, and unidadeIdade and sexo must each be 1 or 2.
        if (idade < 1 || idade > 150 || unidadeIdade < 1 || unidadeIdade > 2
                || sexo < 1 || sexo > 2) {
            throw new IllegalArgumentException(
                    "Dados de idade ou sexo do comprador ou paciente invalidos");
        }
        if (classeTerapeutica == 1) {
            // 90 days when usoProlongado is "S", otherwise 10. Because this check runs before the
            // S/N check, a blank flag expects 10, so with 90 it fails here with the snapshot
            // message.
            int validadeEsperada = "S".equals(usoProlongado) ? 90 : 10;
            if (tipoReceituarioEsperado != 5
                    || validadeReceitaDias != validadeEsperada) {
                throw new IllegalArgumentException(
                        "Snapshot do receituario antimicrobiano inconsistente.");
            }
            if (tipoReceita != 5) {
                throw new IllegalArgumentException(
                        "Medicamento antimicrobiano exige receita antimicrobiano em 2 vias");
            }
            if (!Set.of("S", "N").contains(usoProlongado)) {
                throw new IllegalArgumentException(
                        "Informe se o uso do antimicrobiano e prolongado");
            }
            // This six-code set includes CRMV; validarConselhoPorTipoUso then narrows it according
            // to tipoUso.
            if (!Set.of("CRM", "CRMV", "CRO", "CRF", "RMS", "COREN")
                    .contains(conselhoProfissional)) {
                throw new IllegalArgumentException(
                        "Conselho profissional invalido para antimicrobiano");
            }
            validarConselhoPorTipoUso(tipoUso, conselhoProfissional, true);
            // cid is optional here; an empty value passes, and anything over 4 characters fails.
            cid = textoOpcional(cid);
            if (cid.length() > 4) {
                throw new IllegalArgumentException("CID deve conter no maximo 4 caracteres");
            }
            // Buyer-document fields are cleared whatever was passed in, so class 1 records never
            // carry them.
            numeroDocumento = "";
            tipoDocumento = 0;
            orgaoExpedidor = "";
            ufExpedicao = "";
        } else if (classeTerapeutica == 2) {
            // Passes 0 and the snapshot values to the rule, then checks the informed receipt type
            // against it; exceptions from either call propagate unchanged.
            RegraReceituarioLorlanex regra = RegraReceituarioLorlanex.confirmada(
                    classeTerapeutica, 0, tipoReceituarioEsperado, validadeReceitaDias);
            regra.validarTipoInformado(tipoReceita);
            // The 1 to 4 range is checked again here, independently of the rule object.
            if (tipoReceita < 1 || tipoReceita > 4) {
                throw new IllegalArgumentException(
                        "Medicamento sujeito a controle especial exige receituario dos tipos 1 a 4");
            }
            // Cleared, so the validity check below always receives false for prolonged use in
            // class 2.
            usoProlongado = "";
            // With antimicrobiano false, COREN is rejected for human use.
            validarConselhoPorTipoUso(tipoUso, conselhoProfissional, false);
            numeroDocumento = textoLimitado(numeroDocumento, "Documento do comprador", 30);
            if (!TIPOS_DOCUMENTO_VALIDOS.contains(tipoDocumento)) {
                throw new IllegalArgumentException("Tipo de documento invalido para o LORLANEX");
            }
            orgaoExpedidor = textoObrigatorio(orgaoExpedidor, "Orgao expedidor")
                    .toUpperCase(Locale.ROOT);
            try {
                // Only the IllegalArgumentException from fromValue is replaced with the LORLANEX
                // message; any other exception propagates.
                StOrgaoExpedidor.fromValue(orgaoExpedidor);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Orgao expedidor invalido para o LORLANEX");
            }
            ufExpedicao = uf(ufExpedicao, "UF de expedicao");
            // cid is cleared for this class, whatever was passed in.
            cid = "";
        } else {
            throw new IllegalArgumentException("Classe terapeutica invalida para o LORLANEX");
        }

        // Runs after the branch so it sees the normalized usoProlongado; the prolonged flag is
        // true only for class 1 with "S".
        ValidacaoLorlanex.validadeReceita(dataReceita, dataVenda, classeTerapeutica,
                validadeReceitaDias, classeTerapeutica == 1
                        && "S".equals(usoProlongado));
        // null means no authorizer; zero or negative ids are rejected.
        if (idFuncionarioAutorizador != null && idFuncionarioAutorizador <= 0) {
            throw new IllegalArgumentException("Responsavel pela autorizacao LORLANEX invalido");
        }
    }

    /**
     * Veterinary use (2) accepts only CRMV. Human use (1) never accepts CRMV and accepts COREN
     * only for antimicrobials. Example: class 2, tipoUso 1, COREN is rejected. Other tipoUso
     * values pass, but the constructor has already limited tipoUso to 1 or 2.
     */
    private static void validarConselhoPorTipoUso(int tipoUso, String conselhoProfissional,
            boolean antimicrobiano) {
        if (tipoUso == 2 && !"CRMV".equals(conselhoProfissional)) {
            throw new IllegalArgumentException(
                    "Uso veterinario exige prescritor registrado no CRMV");
        }
        if (tipoUso == 1) {
            Set<String> permitidos = antimicrobiano
                    ? Set.of("CRM", "CRO", "CRF", "RMS", "COREN")
                    : Set.of("CRM", "CRO", "CRF", "RMS");
            if (!permitidos.contains(conselhoProfissional)) {
                throw new IllegalArgumentException(
                        "Conselho profissional invalido para medicamento de uso humano");
            }
        }
    }

    /**
     * Never returns null: null becomes "", and other values are trimmed.
     */
    private static String textoOpcional(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Whitespace-only input counts as missing because it is trimmed first.
     */
    private static String textoObrigatorio(String valor, String campo) {
        String normalizado = textoOpcional(valor);
        if (normalizado.isEmpty()) {
            throw new IllegalArgumentException(campo + " nao informado");
        }
        return normalizado;
    }

    /**
     * The length limit applies to the trimmed text.
     */
    private static String textoLimitado(String valor, String campo, int maximo) {
        String normalizado = textoObrigatorio(valor, campo);
        if (normalizado.length() > maximo) {
            throw new IllegalArgumentException(campo + " deve conter no maximo "
                    + maximo + " caracteres");
        }
        return normalizado;
    }

    /**
     * The input is trimmed and upper-cased first, so " sp" is accepted as "SP".
     */
    private static String uf(String valor, String campo) {
        String normalizado = textoObrigatorio(valor, campo).toUpperCase(Locale.ROOT);
        if (!UFS.contains(normalizado)) {
            throw new IllegalArgumentException(campo + " invalida");
        }
        return normalizado;
    }
}
