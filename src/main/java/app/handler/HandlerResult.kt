package app.handler

/** What HandlerFactory's main-handler lookup yields when it succeeds. */
interface HandlerResult
