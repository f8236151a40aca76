-- LORLANEX: escrituração de controlados (SNGPC), prescritores, compradores e farmacêuticos.

CREATE TABLE tbl_compradorsngpc (
    ativo boolean,
    atualizado_em timestamp,
    cid text,
    criado_em timestamp,
    idade text,
    ndoc text,
    nomecomprador text,
    ogexp text,
    sexo text,
    tipodoc text,
    ufexpedicao text,
    undidade text
);

CREATE TABLE tbl_correcaosngpc (
    atualizado_em timestamp,
    chave_correcao text,
    criado_em timestamp,
    id_estoque integer,
    id_funcionario_alteracao integer,
    id_funcionario_revisao integer,
    id_lote integer,
    lotex text,
    motivo text,
    motivo_perdax integer,
    msx text,
    origem text,
    quantidadex numeric,
    revisado_em timestamp,
    revisao_pendente boolean,
    s integer,
    status integer,
    uncomx text
);

CREATE TABLE tbl_correcaosngpc_auditoria (
    id_auditoria serial PRIMARY KEY,
    campo text,
    chave_correcao text,
    criado_em timestamp,
    id_estoque integer,
    id_funcionario integer,
    id_lote integer,
    motivo text,
    origem text,
    valor_anterior text,
    valor_novo text
);

CREATE TABLE tbl_farmaceutico (
    id_farmaceutico serial PRIMARY KEY,
    cpf text,
    email text,
    nome text,
    senha text
);

CREATE TABLE tbl_historicosngpc (
    id_historico_lorlanex serial PRIMARY KEY,
    atualizado_em timestamp,
    chave_escopo text,
    chave_idempotencia text,
    data date,
    estado text,
    fimref date,
    hash text,
    id_funcionario integer,
    inicioref date,
    justificativa_reinicio text,
    operacao text,
    payload_hash text,
    recebido_em timestamp,
    resultado text,
    retorno_raw text,
    transporte text
);

CREATE TABLE tbl_lorlanex (
    id_lorlanex serial PRIMARY KEY,
    atualizado_em timestamp,
    cid text,
    classe_terapeutica integer,
    criado_em timestamp,
    datareceita date,
    datavenda date,
    id_funcionario_autorizador integer,
    id_funcionario_cadastro integer,
    id_funcionario_revisao integer,
    idade text,
    inf_tiporeceita integer,
    motivo_revisao text,
    ndoc text,
    nomecomprador text,
    nreceita text,
    ogexp text,
    operacao_anvisa text,
    presc_conselho text,
    presc_nome text,
    presc_registro text,
    presc_uf text,
    regra_receituario_legado_imutavel boolean,
    revisado_em timestamp,
    revisao_pendente boolean,
    sexo text,
    situacao text,
    tipo_receituario_esperado integer,
    tipodoc text,
    tipouso integer,
    token_origem text,
    ufexpedicao text,
    undidade text,
    uso_prolongado text,
    validade_receita_dias integer
);

CREATE TABLE tbl_lorlanex_inventario_configuracao (
    atualizado_em timestamp,
    atualizado_por text,
    id integer,
    inventario_inicial_aceito_manual boolean,
    justificativa text,
    PRIMARY KEY (id)
);

CREATE TABLE tbl_lorlanex_revisao_auditoria (
    id_auditoria serial PRIMARY KEY,
    campo text,
    criado_em timestamp,
    id_funcionario integer,
    id_lorlanex integer,
    motivo text,
    valor_anterior text,
    valor_novo text
);

CREATE TABLE tbl_prescritores (
    id_prescritor serial PRIMARY KEY,
    ativo boolean,
    atualizado_em timestamp,
    conselho text,
    criado_em timestamp,
    nome text,
    registro text,
    uf text
);

CREATE UNIQUE INDEX ON tbl_lorlanex (token_origem);

CREATE UNIQUE INDEX ON tbl_correcaosngpc (chave_correcao);

CREATE UNIQUE INDEX ON tbl_prescritores (upper(btrim(coalesce(conselho, ''))), upper(btrim(coalesce(uf, ''))), btrim(coalesce(registro, ''))) WHERE ativo AND btrim(coalesce(registro, '')) <> '' AND btrim(coalesce(conselho, '')) <> '' AND btrim(coalesce(uf, '')) <> '';

CREATE UNIQUE INDEX ON tbl_compradorsngpc (btrim(coalesce(tipodoc, '')), regexp_replace(coalesce(ndoc, ''), '[^0-9]', '', 'g')) WHERE ativo AND btrim(coalesce(tipodoc, '')) <> '' AND regexp_replace(coalesce(ndoc, ''), '[^0-9]', '', 'g') <> '';
