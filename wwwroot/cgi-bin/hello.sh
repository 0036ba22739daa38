#!/bin/sh
# A CGI script for CgiServlet (/cgi-bin/hello.sh[/path]?query): it answers its
# own headers, then QUERY_STRING, PATH_INFO, two request headers and the POST
# body (CONTENT_LENGTH bytes of its standard input).
echo "Content-Type: text/plain"
echo "X-Script: hello.sh"
echo
echo "REQUEST_METHOD=$REQUEST_METHOD"
echo "QUERY_STRING=$QUERY_STRING"
echo "PATH_INFO=$PATH_INFO"
echo "HTTP_USER_AGENT=$HTTP_USER_AGENT"
echo "HTTP_X_TRIAL=$HTTP_X_TRIAL"
if [ -n "$CONTENT_LENGTH" ]; then
  echo "body=$(head -c "$CONTENT_LENGTH")"
fi
