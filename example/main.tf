variable "region" {}
variable "db_secret" {}

resource "aws_instance" "web" {
  instance_type = "t3.micro"
  tags = {
    Name = "web-${var.region}"
  }
}

resource "aws_db_instance" "db" {
  password = var.db_secret
}
