/*
 * Stand-in helper of norvavel_python_script.sh (the vendor's KMC decrypt script): encrypts or decrypts
 * one line of standard input with KMCA domain 2 through libomm_kmca.so and prints the result.
 * Usage: kmca_tool encrypt|decrypt <primary_ks.key> <standby_ks.key>
 * (a store that does not exist yet is created, as KMCA_Init does).
 */
#include <stdio.h>
#include <string.h>
#include "kmc.h"

int main(int argc, char **argv)
{
    char line[4096], *out = NULL;
    unsigned len = 0;
    int ret, enc = argc == 4 && !strcmp(argv[1], "encrypt");
    if (argc != 4 || (!enc && strcmp(argv[1], "decrypt")) || !fgets(line, sizeof line, stdin)) {
        fprintf(stderr, "usage: kmca_tool encrypt|decrypt <primary_ks.key> <standby_ks.key> < text\n");
        return 2;
    }
    line[strcspn(line, "\r\n")] = 0;
    ret = KMCA_Init(NULL, argv[2], argv[3]);
    if (!ret) {
        ret = (enc ? KMCA_Encrypt : KMCA_Decrypt)(2, line, strlen(line), &out, &len);
    }
    if (ret) {
        fprintf(stderr, "kmca_tool: error %d\n", ret);
        return 1;
    }
    printf("%s\n", out);
    KMCA_MemClearFree(out, len);
    return 0;
}
