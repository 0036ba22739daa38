#!/bin/sh
# A CGI script whose answer has servlet tags: with servlet_chaining=y the mime
# chain (aliases.ini: text/x-servlet-tags=mime:servlettag) replaces them.
echo "Content-Type: text/x-servlet-tags"
echo
echo "<p>$QUERY_STRING: <servlet name=\"hello\"></servlet></p>"
