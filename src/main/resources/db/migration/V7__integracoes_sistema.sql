-- Integrações e sistema: iFood, multilojas, assistente, boletos, módulos, versão e validação.

CREATE TABLE ifood_autenticador (
    access_token text,
    authorization_code text,
    authorization_code_verifier text,
    catalog_context text,
    catalogs_id text[],
    expires_in timestamp,
    expires_in_refresh_token timestamp,
    merchants_id text[],
    refresh_token text
);

CREATE TABLE ifood_clientes (
    contato text,
    cpf text,
    id text,
    nome text,
    pedidos_realizados integer
);

CREATE TABLE ifood_itens (
    codigo_externo text,
    codigo_externo_opcao text[],
    descricao text,
    descricao_opcao text[],
    dia_da_semana text[],
    ean text,
    embalagem text,
    embalagem_opcao text[],
    grupo_tag_produto text[],
    horario_inicio text[],
    horario_termino text[],
    id text,
    id_categoria text,
    id_grupo_opcao text[],
    id_opcao text[],
    incremental_opcao_de_venda numeric,
    "index" integer,
    index_categoria integer,
    index_grupo_opcao integer[],
    informacoes_adicionais text,
    logo_url_opcao text[],
    logo_urls text[],
    minimo_opcao_de_venda numeric,
    nome text,
    nome_categoria text,
    nome_grupo_opcao text[],
    nome_opcao text[],
    preco numeric,
    preco_minimo_venda numeric,
    preco_opcao double precision[],
    quantidade integer,
    quantidade_maxima_grupo_opcao integer[],
    quantidade_minima numeric,
    quantidade_minima_grupo_opcao integer[],
    quantidade_minima_opcao integer[],
    quantidade_opcao integer[],
    tags_gerais text[],
    tags_tag_produto text[],
    unidade text,
    unidade_opcao text[],
    unidades_disponiveis_opcao_de_venda text[],
    valor numeric,
    valor_opcao double precision[],
    valor_original numeric,
    valor_original_opcao double precision[]
);

CREATE TABLE ifood_pedidos (
    cpf_cliente text,
    cupons_desconto numeric,
    display_id text,
    finalizado boolean,
    id text,
    nome_cliente text,
    pedido_criado timestamp,
    taxa_entrega numeric,
    taxas_adicionais numeric,
    tipo_evento text,
    tipo_pedido text,
    total_pedido numeric,
    valor_itens numeric
);

CREATE TABLE ifood_produtos (
    codigo_externo text,
    descricao text,
    ean text,
    id text,
    imagem text,
    informacoes_adicionais text,
    multiplas_imagens text[],
    nome text,
    peso integer,
    restricoes_alimentares text[],
    serve text,
    unidade text
);

CREATE TABLE inf_versao (
    id_versao serial PRIMARY KEY,
    informacao text,
    obs text,
    versao integer
);

CREATE TABLE log_acesso (
    id_log serial PRIMARY KEY,
    hora_final timestamp,
    hora_inicio timestamp,
    id_funcionario integer,
    terminal integer,
    versao_sistema text
);

CREATE TABLE multi_carga_inicial (
    concluida boolean,
    origem text,
    tipo_entidade text,
    ultimo_id_origem bigint,
    PRIMARY KEY (tipo_entidade)
);

CREATE TABLE multi_evento_historico (
    id_historico serial PRIMARY KEY,
    dados_evento text,
    destino_modo text,
    destinos text[],
    direcao text,
    entidade_uuid uuid,
    erro_detalhes text,
    etapa text,
    id_grupo integer,
    id_outbox bigint,
    id_sistema_destino text,
    id_sistema_origem text,
    mensagem text,
    ocorrido_em timestamp DEFAULT now(),
    status text,
    tentativa integer,
    tipo_entidade text,
    tipo_evento text
);

CREATE TABLE multi_inventario (
    alterado_em timestamp,
    id_produto integer,
    PRIMARY KEY (id_produto)
);

CREATE TABLE multi_outbox (
    id_outbox serial PRIMARY KEY,
    criado_em timestamp DEFAULT now(),
    dados_evento jsonb,
    destino_modo text,
    destinos text[],
    entidade_uuid uuid,
    id_grupo integer,
    id_sistema_origem text,
    tipo_entidade text,
    tipo_evento text
);

CREATE TABLE multi_sincronizacao (
    id_sincronizacao serial PRIMARY KEY,
    id_outbox bigint
);

CREATE TABLE tbl_boleto (
    cpf text,
    datapagamento date,
    id_sistema integer,
    link text,
    nome text,
    pagostatus integer,
    qrcode text,
    valor numeric,
    vencimento date
);

CREATE TABLE tbl_boleto_erp (
    atualizado_em timestamp DEFAULT now(),
    codigo_solicitacao text,
    conexao_id uuid,
    criado_em timestamp DEFAULT now(),
    enviado_em timestamp,
    id_clientepf integer,
    id_clientepj integer,
    id_externo uuid,
    nome_pagador text,
    pedido_json text,
    resposta_json text,
    seu_numero text,
    situacao text,
    valor_nominal numeric,
    vencimento date
);

CREATE TABLE tbl_boleto_erp_evento (
    id_externo uuid,
    situacao text
);

CREATE TABLE tbl_boleto_erp_sincronizacao (
    conexao_id uuid,
    lease_ate timestamp,
    lease_dono text,
    revisao_observada bigint,
    ultima_checagem_remota timestamp,
    ultima_conferencia_completa timestamp,
    ultima_revisao bigint
);

CREATE TABLE tbl_cadastro_produto_personalizacao (
    atualizado_em timestamp,
    campos_ocultos text,
    id_configuracao integer,
    paineis_ocultos text,
    PRIMARY KEY (id_configuracao)
);

CREATE TABLE tbl_chamado (
    id_chamado serial PRIMARY KEY,
    cliente text,
    horaentrada timestamp,
    horasaida timestamp,
    id_destinado integer,
    obs text,
    prioridade integer,
    status integer
);

CREATE TABLE tbl_cliente (
    bairro text,
    cep text,
    chave text,
    cidade text,
    complemento text,
    credito numeric,
    email text,
    liberacao text,
    logadouro text,
    numero text,
    status integer,
    tel1 text,
    uf text,
    ultimoacesso timestamp,
    validade date,
    versao text
);

CREATE TABLE tbl_etiqueta_layout (
    id_etiqueta_layout serial PRIMARY KEY,
    altura_mm numeric,
    ativo boolean,
    atualizado_em timestamp DEFAULT now(),
    colunas integer,
    formato text,
    jasper bytea,
    jrxml text,
    largura_mm numeric,
    layout_json text,
    nome text,
    nome_normalizado text
);

CREATE TABLE tbl_horacerta (
    dia timestamp
);

CREATE TABLE tbl_ia_consulta (
    consulta_codigo text,
    duracao_ms bigint,
    erro_codigo text,
    filtros text,
    id_execucao bigint,
    ordem integer,
    parcial boolean,
    referencia text,
    resultado text,
    status text
);

CREATE TABLE tbl_ia_conversa (
    id serial PRIMARY KEY,
    arquivada_em timestamp,
    atualizada_em timestamp DEFAULT now(),
    id_funcionario integer,
    titulo text
);

CREATE TABLE tbl_ia_execucao (
    id serial PRIMARY KEY,
    data_referencia date,
    envio_autorizado_em timestamp,
    erro_codigo text,
    erro_mensagem text,
    finalizada_em timestamp,
    fuso_horario text,
    graficos text,
    id_conversa integer,
    id_execucao_origem integer,
    iniciada_em timestamp DEFAULT now(),
    modelo text,
    ordem integer,
    pergunta text,
    provedor text,
    resposta text,
    status text DEFAULT 'EM_ANDAMENTO',
    versao_prompt integer,
    versao_sistema integer
);

CREATE TABLE tbl_layout (
    cor1 integer,
    cor2 integer,
    cor3 integer,
    id_layout integer,
    PRIMARY KEY (id_layout)
);

CREATE TABLE tbl_marketing (
    id_marketing serial PRIMARY KEY,
    cnpj text,
    login text
);

CREATE TABLE tbl_modulos (
    ativo boolean,
    data_modificacao date,
    id integer,
    nome text,
    PRIMARY KEY (id)
);

CREATE TABLE tbl_multlojas (
    atualizacao timestamp,
    atualizacao2 timestamp,
    chavesistema text,
    id_grupo integer,
    status boolean
);

CREATE TABLE tbl_validacao (
    codigo text,
    datahora timestamp DEFAULT now()
);
