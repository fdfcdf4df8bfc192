package com.jalrador.sdk2.inquiry.workflows

import com.squareup.workflow1.Worker

/** A worker the inquiry state machine runs through its WorkflowContextAdapter. */
interface WorkflowWorker<out OutputT> : Worker<OutputT>
