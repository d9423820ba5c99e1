package ai.jalbevan.passiosdk.core.file
